/*
 * Checks push registration after an organisation log-in. logInAndTakeRegistration logs the known
 * client in from the drawer, then takes the RegistrationIntentService start from the application's
 * queue of started services. runRegistration runs that start and waits for the sentTokenToServer
 * flag. With the Play services package installed, the token is posted with UpdateToken and stored
 * under "/topics/global" in the gcm_pubsub preferences. After the instance_id preferences are
 * cleared, MyInstanceIDListenerService leads to another registration with a new token. Without
 * that package no registration start is found and no token is sent.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PushRegistrationTest extends AppTestBase {

    /** Logs the known client in to the organisation from the drawer; the app then may start its registration. */
    Intent logInAndTakeRegistration() {
        MainActivity main = HistoryTest.startKnownClient(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        HistoryTest.openFromDrawer(main, "authorize");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(ru.madiv.salam.taxi.R.id.login_user)).setText("kaspiy");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(ru.madiv.salam.taxi.R.id.password_user)).setText("kaspiy2024");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A non-empty uuid_org shows the log-in finished before the started services are looked
        // at.
        waitUntil("org login", () -> !prefs.getString("uuid_org", "").isEmpty());
        return nextRegistration();
    }

    Intent nextRegistration() {
        // Consumes started services until a RegistrationIntentService start is found, skipping
        // others; each call removes what it reads, and null means none is left.
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(RegistrationIntentService.class.getName()))
                return i;
        return null;
    }

    void runRegistration(Intent intent, SharedPreferences prefs) {
        // Resetting the flag first means the wait below can only end through this run.
        prefs.edit().putBoolean("sentTokenToServer", false).commit();
        Robolectric.buildService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        waitUntil("registration", () -> prefs.getBoolean("sentTokenToServer", false));
    }

    @Test
    public void withPlayServicesTokenIsPostedSubscribedAndRefreshed() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package under this name makes Play services look present; the test without
        // it expects no registration.
        shadowOf(app.getPackageManager()).installPackage(gms);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        runRegistration(logInAndTakeRegistration(), prefs);
        String token = server.lastParams("UpdateToken").get("Token");
        // The token is posted together with the known client's id.
        assertEquals(HistoryTest.CLIENT, server.lastParams("UpdateToken").get("UUID_Client"));
        assertEquals(token, app.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getString("/topics/global", ""));

        // the token is renewed: the listener service registers again
        app.getSharedPreferences("instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        // The listener service's start is taken from the same queue of started services.
        runRegistration(nextRegistration(), prefs);
        String renewed = server.lastParams("UpdateToken").get("Token");
        assertNotEquals(token, renewed);
        assertEquals(renewed, app.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).getString("/topics/global", ""));
    }

    @Test
    public void withoutPlayServicesNothingRegisters() {
        assertEquals(null, logInAndTakeRegistration());
        assertFalse(server.requests().contains("UpdateToken"));
        // The log-in itself still reached the server; only the token steps are missing.
        assertTrue(server.requests().contains("AuthOrgClient"));
    }
}
