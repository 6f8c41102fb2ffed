/*
 * Drives MainActivity with AppConfig.showStartMap on, so the StartLocation map fragment opens
 * first and fills a street label for the saved coordinates. startOnMap seeds the preferences,
 * launches the activity and waits for that label. One test then goes on to the order form and
 * back. The other picks an address in mFindAddr and returns its result to the map screen, which
 * then passes it to the form.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.row;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.madiv.salam.taxi.R;

/** With showStartMap the map with the street under it comes first, then the order form. */
public class StartMapTest extends AppTestBase {

    /**
     * Only valid while the map fragment is shown. Once the form replaces it the view is gone,
     * findViewById returns null and this cast-and-read would throw, so callers check for null
     * directly instead.
     */
    static String street(MainActivity main) {
        return ((TextView) main.findViewById(R.id.street_find_on_map)).getText().toString();
    }

    MainActivity startOnMap() {
        // The preferences must be written before launchMain so the first screen already finds a
        // client and a last position. The street awaited below is the one expected for these
        // coordinates.
        OrderFormTest.pref(app, "UUID_Client", OrderFormTest.CLIENT);
        OrderFormTest.pref(app, "last_lat", "42.985538");
        OrderFormTest.pref(app, "last_lon", "47.496046");
        // A static switch read by the app, so it has to be set before the activity is created.
        AppConfig.showStartMap = 1;
        MainActivity main = launchMain().get();
        assertNotNull(main.getFragmentManager().findFragmentByTag("StartLocation"));
        // The street arrives from an asynchronous lookup, so it is polled rather than read right
        // after launch.
        waitUntil("street under the map", () -> street(main).startsWith("улица Ярагского "));
        return main;
    }

    @Test
    public void mapShowsTheStreetGoesOnToTheFormAndBackReturnsToIt() {
        MainActivity main = startOnMap();
        String shown = street(main);
        main.findViewById(R.id.street_find_next).performClick();
        // Idling the main looper lets the fragment change posted by the click run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, main.findViewById(R.id.street_find_on_map));
        // The form writes the label with the space after the street name turned into a comma. For
        // a label "улица Ярагского N" the row is "Откуда\nулица Ярагского,N\n".
        assertEquals("Откуда\n" + shown.replace("Ярагского ", "Ярагского,") + "\n", row(main, 0));
        waitUntil("price", () -> OrderFormTest.priceRow(main).contains("руб."));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getFragmentManager().findFragmentByTag("StartLocation"));
        // lvMain missing shows that the form left with Back and the map is back on its own.
        assertEquals(null, main.findViewById(R.id.lvMain));
        waitUntil("street again", () -> street(main).startsWith("улица Ярагского "));
    }

    @Test
    public void addressPickedInTheSearchBecomesThePickup() {
        MainActivity main = startOnMap();
        main.findViewById(R.id.street_find_on_map).performClick();
        // The intent started for a result both builds mFindAddr and, passed to receiveResult,
        // matches the reply to that request.
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        mFindAddr find = Robolectric.buildActivity(mFindAddr.class, search).setup().get();
        AddressSearchTest.fillAddress(find, "Коркмас", "7", "1", "");
        find.findViewById(R.id.CloseButton).performClick();
        shadowOf(main).receiveResult(search, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        assertEquals("улица Коркмасова 7", street(main));
        main.findViewById(R.id.street_find_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // House and building from the search are joined with commas ("7,1"), while the map label
        // showed only the house.
        assertEquals("Откуда\nулица Коркмасова,7,1\n", row(main, 0));
    }
}
