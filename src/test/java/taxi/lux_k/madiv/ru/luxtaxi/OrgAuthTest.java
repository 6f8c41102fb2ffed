/*
 * Drives organisation log-in and log-out from the drawer of MainActivity against the test server.
 * The first test checks the drawer header, the stored preferences and the number of payment types
 * of the first tariff before log-in, after a wrong password, after the right one and after
 * log-out. drawerItem taps a drawer row by its label, logIn fills and confirms the log-in dialog,
 * and count tallies the requests the server received. The second test checks that, with
 * AppConfig.endpointMode set to 1, the log-in dialog is already up at launch and cannot be closed.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.dialog;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.press;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.madiv.salam.taxi.R;

/** Organisation log in and out from the drawer. */
public class OrgAuthTest extends AppTestBase {

    /** Taps the drawer item with this label (the list's first row is the header). */
    static void drawerItem(MainActivity main, int label) {
        ListView drawer = (ListView) main.findViewById(R.id.main_menu_list_view);
        // Searches drawerItems by label text rather than by a fixed position; if no label matches,
        // the loop ends and an AssertionError names the missing item.
        for (int i = 0; i < main.drawerItems.size(); i++)
            if (main.drawerItems.get(i).key.equals(main.getString(label))) {
                // Position and id are i + 1 because row 0 of the ListView is the header, so
                // drawerItems entry 0 sits at row 1.
                drawer.performItemClick(null, i + 1, i + 1);
                // Idling the main looper runs what the click posted, such as showing the log-in
                // dialog, before the caller looks for it.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no drawer item " + main.getString(label));
    }

    static void logIn(String login, String password) {
        ((EditText) dialog().findViewById(R.id.login_user)).setText(login);
        ((EditText) dialog().findViewById(R.id.password_user)).setText(password);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    int count(String command) {
        // Counts equal entries in the server's request log, so the result is how many times this
        // command was sent, e.g. 1 after one failed log-in.
        return Collections.frequency(server.requests(), command);
    }

    @Test
    public void logInWithWrongThenRightPasswordThenLogOut() {
        MainActivity main = launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        waitUntil("tariffs", () -> mApp.tariffs.size() > 0);
        // Before log-in the first tariff offers 3 payment types; the same check after log-in
        // expects 4.
        assertEquals(3, mApp.tariffs.get(0).paymentTypes.size());
        ListView drawer = (ListView) main.findViewById(R.id.main_menu_list_view);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        drawerItem(main, R.string.MainMenu4);
        logIn("kaspiy", "wrong");
        // Exactly one AuthOrgClient so far, with an AlertDialog showing again, means the wrong
        // password did not log in and the form was reopened.
        waitUntil("log-in dialog again", () -> count("AuthOrgClient") == 1
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing());
        assertTrue(screen(main), screen(main).contains("Неверный логин или пароль"));

        logIn("kaspiy", "kaspiy2024");
        waitUntil("header", () -> texts(drawer).contains("ООО «Каспий-Сервис»"));
        assertTrue(texts(drawer), texts(drawer).contains("Алиев Магомед"));
        assertTrue(texts(drawer), texts(drawer).contains(main.getString(R.string.MainMenu7)));
        // Pinned at two GetMyInfoN1 requests, so adding or dropping a reload around log-in makes
        // this fail.
        assertEquals(2, count("GetMyInfoN1"));
        assertEquals(4, mApp.tariffs.get(0).paymentTypes.size()); // cashless for the organisation's clients
        assertFalse(prefs.getString("UUID_Client", "").isEmpty());

        drawerItem(main, R.string.MainMenu7);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming log-out shows a ProgressDialog while the request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil("logged out", () -> texts(drawer).contains(main.getString(R.string.MainMenu4)));
        assertFalse(texts(drawer), texts(drawer).contains("ООО «Каспий-Сервис»"));
        // The default "x" separates a removed key from one set to "": the keys must still exist
        // with empty values.
        assertEquals("", prefs.getString("uuid_org", "x"));
        assertEquals("", prefs.getString("fio", "x"));
    }

    @Test
    public void endpointModeOpensTheLogInAtStartAndItCannotBeDismissed() {
        AppConfig.endpointMode = 1;
        launchMain();
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelable());
        View cancel = dialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancel == null || cancel.getVisibility() != View.VISIBLE);
    }
}
