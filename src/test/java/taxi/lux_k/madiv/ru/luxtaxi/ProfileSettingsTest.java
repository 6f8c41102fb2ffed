/*
 * Covers the tariff list, the profile, the about screen and the settings screen, each opened as
 * MainActivity or the drawer would open it and then built directly with Robolectric from that
 * intent. The profile is checked twice: once from stored preferences with background tasks held
 * back, and once from the server's GetMyInfo answer. tap and choose work a ConfigForm as a user
 * would. The settings test follows a language change through the result returned to MainActivity
 * and the restarted main screen. The last test checks that a device turn keeps the system locale.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.madiv.salam.taxi.R;

public class ProfileSettingsTest extends AppTestBase {

    @Test
    public void toolbarTariffsItemListsLoadedTariffsWithComments() {
        MainActivity main = HistoryTest.startKnownClient(this);
        shadowOf(main).clickMenuItem(R.id.tarif_info);
        Intent open = shadowOf(main).getNextStartedActivity();
        // The started intent is handed to a new FormViewTarrifs, as Android would when starting
        // it.
        FormViewTarrifs view = Robolectric.buildActivity(FormViewTarrifs.class, open).setup().get();
        String shown = screen(view);
        List<Tariff> tariffs = ((TMainClassApp) main.getApplication()).tariffs;
        assertEquals(3, tariffs.size());
        for (Tariff t : tariffs)
            assertTrue(shown, !t.comment.isEmpty() && shown.contains(t.name + "\n" + t.comment + "\n"));
    }

    @Test
    public void profileShowsStoredFieldsBeforeTheReply() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The ...02 client differs from the one in HistoryTest, so its data comes from the server
        // rather than from another test's setup.
        prefs.edit().putString("UUID_Client", "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a02").commit();
        MainActivity main = launchMain().get();
        // Waits until launch has stored the client's data (org_name), which the profile must then
        // show without asking again.
        waitUntil("client data", () -> prefs.getString("org_name", "").length() > 0);
        Intent open = HistoryTest.openFromDrawer(main, "profile");

        // A do-nothing executor keeps every AsyncTask from running, so the profile can show only
        // what is already stored; reset restores the executor afterwards.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // GetMyInfo has not answered
        FormMyProfile profile = Robolectric.buildActivity(FormMyProfile.class, open).setup().get();
        String shown = screen(profile);
        for (String s : new String[]{"Патимат", "Исаева", "+79637654321", "patimat@example.ru", "ООО «Каспий-Сервис»",
                profile.getString(R.string.InfoMessage33)})
            assertTrue(shown, shown.contains(s));
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void profileStoresAndShowsWhatTheServerAnswers() {
        MainActivity main = launchMain().get();
        // The id is written only after tariffs have loaded, so launch stores no profile for it and
        // the screen can only show the GetMyInfo answer.
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
        // a phone just confirmed: the server knows the client, nothing of it is stored yet
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UUID_Client", "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a02").commit();
        FormMyProfile profile = Robolectric.buildActivity(FormMyProfile.class, HistoryTest.openFromDrawer(main, "profile")).setup().get();
        waitUntil("the server's profile", () -> screen(profile).contains("Патимат"));
        String shown = screen(profile);
        assertTrue(shown, shown.contains("+79637654321") && shown.contains("ООО «Каспий-Сервис»"));
        // Confirms the profile request carried the id just stored.
        assertEquals("7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a02", server.lastParams("GetMyInfo").get("UUID_Client"));
    }

    @Test
    public void aboutShowsTextAndVersion() {
        MainActivity main = launchMain().get();
        AboutProgram about = Robolectric.buildActivity(AboutProgram.class,
                HistoryTest.openFromDrawer(main, "about")).setup().get();
        String shown = screen(about);
        assertTrue(shown, shown.contains("Заказ такси с телефона") && shown.contains("Версия программы 1.0"));
    }

    /** Taps the settings row with the given key, as the user does. */
    static void tap(ConfigForm config, String key) {
        ListView list = config.getListView();
        // Scans the adapter's Preference items for the key; if none matches, the loop ends and an
        // AssertionError names the setting.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The row view is taken by the same index as the adapter position.
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        throw new AssertionError("no setting " + key);
    }

    /** Picks an entry of the open list dialog (the platform then dismisses it from a post that does not run here). */
    static void choose(int entry) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list dialog is a platform android.app.AlertDialog, unlike the support dialogs in the
        // other tests.
        dialog.getListView().performItemClick(null, entry, entry);
        // Dismissed here by hand, since the platform's own dismissal is posted and does not run
        // here.
        dialog.dismiss();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsAreStoredAndLanguageRestartsMainScreen() {
        AppConfig.showLangStreets = 1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        MainActivity main = launchMain().get();
        Intent open = HistoryTest.openFromDrawer(main, "config");
        ConfigForm config = Robolectric.buildActivity(ConfigForm.class, open).setup().get();

        tap(config, "AlarmVibro");
        // The default true means a false result can only come from the value stored by the tap.
        assertFalse(prefs.getBoolean("AlarmVibro", true));
        tap(config, "AlarmSound");
        Intent picker;
        // Skips whatever other activities were started before the ringtone picker.
        do picker = shadowOf(config).getNextStartedActivityForResult().intent; // the ringtone picker
        while (!RingtoneManager.ACTION_RINGTONE_PICKER.equals(picker.getAction()));
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Returns the picked tone as the picker would; the preference stores the URI as a string.
        shadowOf(config).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertEquals(tone.toString(), prefs.getString("AlarmSound", ""));
        tap(config, "lang_street");
        // Entry 0 of the street-language list stores "ru" and entry 1 of the language list stores
        // "en".
        choose(0);
        assertEquals("ru", prefs.getString("lang_street", ""));
        tap(config, "lang");
        choose(1);
        assertEquals("en", prefs.getString("lang", ""));

        config.finish();
        // Hands the settings result back to MainActivity, which must then finish and start itself
        // again.
        shadowOf(main).receiveResult(open, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Clearing the log makes the next wait depend only on requests from the restarted screen.
        server.clearRequests();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitUntil("tariffs again", () -> server.requests().contains("GetMyInfoN1"));
        assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("en", server.lastParams("GetMyInfoN1").get("lang"));
        // Row 0 of the order form now starts with the English label.
        assertEquals("From\n", OrderFormTest.row(again, 0).substring(0, 5));

        // Writing "default" moves the restarted screen back to the system's "ru" without another
        // restart.
        prefs.edit().putString("lang", "default").commit(); // "Default": the system's language again
        assertEquals("ru", again.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void defaultLanguageKeepsTheSystemLocaleWhenTheDeviceTurns() {
        MainActivity main = launchMain().get();
        String system = app.getResources().getConfiguration().locale.getLanguage();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Passes a copy of the current configuration, changed only in orientation, to the
        // application as Android would.
        main.getApplication().onConfigurationChanged(turned); // as Android tells the application
        assertEquals(system, app.getResources().getConfiguration().locale.getLanguage());
        assertEquals(system, java.util.Locale.getDefault().getLanguage());
    }
}
