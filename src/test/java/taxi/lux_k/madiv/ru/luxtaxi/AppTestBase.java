package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import taxiserver.TaxiServer;

/** Runs the app under Robolectric against the stand-in taxi server on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLegacyContextImpl.class, ShadowManagedDialogs.class})
public abstract class AppTestBase {
    protected TaxiServer server;
    protected Context app;

    @Before
    public void startServer() throws Exception {
        server = TaxiServer.start(0);
        AppConfig.siteApiUrl = server.baseUrl();
        app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        bindScanService();
    }

    /** The main screen binds ScanTaxiService by its action: as on a device, the binding reaches the manifest's service. */
    ServiceController<ScanTaxiService> service;

    void bindScanService() {
        service = Robolectric.buildService(ScanTaxiService.class).create();
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(new Intent("ru.madiv.nataxi2.scan"),
                new ComponentName(app, ScanTaxiService.class), service.get().onBind(null));
    }

    @After
    public void stopServer() {
        service.destroy();
        server.stop();
    }

    /** Lets the main looper run, and real background work (AsyncTask, the server) go on, until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // Counts its own steps: 15 s at most.
        for (int step = 0; ; step++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (step > 750) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Starts the manifest's launcher activity, as the home screen does. */
    protected ActivityController<MainActivity> launchMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** The texts that the views under root show, in order. */
    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    public static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
