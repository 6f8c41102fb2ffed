/*
 * Tests the location side of the main screen and the service it binds. A simulated GPS fix is
 * stored as last_lat and last_lon, its street fills the empty pickup row and is sent with the
 * price request, and a later fix replaces it. The other tests check that destroying the service
 * ends its scanner's idle thread, and that a pickup time already in the past is moved forward.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.pref;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.row;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** ScanTaxiService, bound by the main screen as Android binds it, passes on location fixes and the network state. */
public class LocationTest extends AppTestBase {
    MainActivity main;

    @Before
    public void start() {
        pref(app, "UUID_Client", OrderFormTest.CLIENT);
        main = launchMain().get();
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
    }

    @Test
    public void fixIsStoredAndItsStreetFillsTheEmptyPickup() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.985538);
        fix.setLongitude(47.496046);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // No address was chosen by hand, so the street shown in the pickup row comes from the
        // fix's coordinates.
        waitUntil("pickup from the fix", () -> row(main, 0).contains("улица Ярагского"));
        assertEquals("42.985538", PreferenceManager.getDefaultSharedPreferences(app).getString("last_lat", ""));
        assertEquals("47.496046", PreferenceManager.getDefaultSharedPreferences(app).getString("last_lon", ""));
        waitUntil("price", () -> OrderFormTest.priceRow(main).contains("руб."));
        // The pickup street is sent to the server as P10 of the price request.
        assertEquals("улица Ярагского", server.lastParams("PreCalcOrder").get("P10"));

        Location next = new Location(fix); // 1.2 km on, as precise as the last fix
        next.setLatitude(42.975);
        // Elapsed realtime is advanced by 5 s (5000000000 ns), so the new fix is dated later than
        // the first one.
        next.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 5000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(next);
        waitUntil("the new fix", () -> PreferenceManager.getDefaultSharedPreferences(app).getString("last_lat", "").equals("42.975"));
    }

    @Test
    public void destroyedServiceEndsItsReportersThread() {
        // The Thread object is taken from the scanner before destroy, so its end can still be
        // watched afterwards.
        Thread idle = (Thread) OrderTestBase.field(service.get().scanner, "idleThread");
        service.destroy();
        waitUntil("the reporter's thread ends", () -> !idle.isAlive());
    }

    @Test
    public void passedPickupTimeMovesOnWithTheServicesNetworkState() {
        String before = row(main, 2);
        main.order.pickupTime = new Date(System.currentTimeMillis() - 3600000); // an hour has passed
        waitUntil("time row corrected", () -> !row(main, 2).equals(before));
        Date next = new Date();
        // The expected time is now, rounded down to a 5-minute step, plus 10 minutes: for example,
        // 14:37 becomes 14:35 + 10 = 14:45, and setMinutes rolls past the hour when needed.
        next.setMinutes(next.getMinutes() / 5 * 5 + 10);
        assertTrue(row(main, 2), row(main, 2).contains(new SimpleDateFormat("EE dd MMMM HH:mm").format(next)));
    }
}
