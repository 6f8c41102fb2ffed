package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

/** An order placed through the app by a known client (ScanTaxiService bound as Android binds it: AppTestBase). */
public abstract class OrderTestBase extends AppTestBase {
    static final String CLIENT = "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a01";
    MainActivity main;

    Intent placeOrder() {
        return placeOrder(null);
    }

    /** The order form with the pickup улица Ярагского, 12 (and the pay type, if given) sends AddNewOrder; returns the tracking screen's intent. */
    Intent placeOrder(String payType) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("UUID_Client", CLIENT).commit();
        main = launchMain().get();
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
        main.order.sourceStreet = "улица Ярагского";
        main.order.sourceHouse = "12";
        main.order.sourceLat = 42.98829f;
        main.order.sourceLon = 47.49402f;
        if (payType != null) main.order.paymentMethod = payType;
        main.submitNewOrder();
        waitUntil("order placed", () -> new OrderDatabase(app).loadOrder() != null);
        Intent track = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CarGoesToPassenger.class.getName(), track.getComponent().getClassName());
        return track;
    }

    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
