/*
 * Checks that addresses chosen in mFindAddr reach the order form and the server. @Before stores a
 * client id, launches MainActivity and waits for tariffs. openRow taps a form row and builds the
 * search activity from the intent that was started. fillAddress types a street, picks a suggestion
 * and fills the remaining fields. handBack returns the result to MainActivity and waits for the
 * price request. The asserts read the parameters that the server recorded for each command.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.madiv.salam.taxi.R;

/** Pickup and destination by street search back to the order form, saved addresses, the map. */
public class AddressSearchTest extends AppTestBase {
    /**
     * Recreated before each test by knownClient.
     */
    MainActivity main;

    @Before
    public void knownClient() {
        // A stored client id lets the flows start as a known client, without the phone dialog that
        // CardsTest meets.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("UUID_Client", "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a01").commit();
        main = launchMain().get();
        // Row taps need a filled form. At least one loaded tariff is the sign used here that
        // startup has answered.
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
    }

    /** Taps the form's row with this position and returns the mFindAddr the fragment starts. */
    ActivityController<mFindAddr> openRow(int position, int type) {
        ListView rows = main.findViewById(R.id.lvMain);
        rows.performItemClick(rows.getChildAt(position), position, position);
        // Peek leaves the intent queued, so handBack's getNextStartedActivityForResult can still
        // take it.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        assertEquals(mFindAddr.class.getName(), started.intent.getComponent().getClassName());
        // The search is told which address it edits: 2 for the pickup row (position 0) and 3 for
        // the destination row (position 1).
        assertEquals(type, started.intent.getIntExtra("TypeAddress", 0));
        return Robolectric.buildActivity(mFindAddr.class, started.intent).setup();
    }

    /** Types a street, picks the suggestion, types house, porch and comment as a user does. */
    static void fillAddress(mFindAddr find, String typed, String house, String porch, String comment) {
        EditText street = find.findViewById(R.id.edit_find_street);
        street.requestFocus();
        street.setText(typed);
        ListView suggestions = find.findViewById(R.id.list_street_db);
        // Waits until some suggestion contains the typed fragment, for example a full street name
        // that contains "Ярагск", then picks the first one.
        waitUntil("suggestions", () -> texts(suggestions).contains(typed));
        suggestions.performItemClick(null, 0, 0);
        ((EditText) find.findViewById(R.id.edit_find_home)).setText(house);
        // Geocoding the house is finished once the progress bar is hidden.
        waitUntil("geocoded house", () -> find.findViewById(R.id.progressBar_find_loc).getVisibility() != View.VISIBLE);
        ((EditText) find.findViewById(R.id.edit_find_porch)).setText(porch);
        ((EditText) find.findViewById(R.id.edit_comment)).setText(comment);
    }

    /** Presses the search screen's button and hands its result back to the order form. */
    void handBack(mFindAddr find) {
        find.findViewById(R.id.CloseButton).performClick();
        assertTrue(find.isFinishing());
        // Clearing the recorded requests makes sure the awaited PreCalcOrder comes from the
        // handed-back address and not from startup.
        server.clearRequests();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Delivers the search result to MainActivity the way the system would.
        shadowOf(main).receiveResult(started.intent, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());
        waitUntil("price asked", () -> server.requests().contains("PreCalcOrder"));
    }

    @Test
    public void pickupBySearchFillsFromRowAndRecalculates() {
        mFindAddr find = openRow(0, 2).get();
        fillAddress(find, "Ярагск", "12", "3", "у аптеки");
        // the picked street's town is the locality, the country stays
        assertEquals("Махачкала", server.lastParams("AdrToGeoPoint").get("P2"));
        assertFalse(server.lastParams("AdrToGeoPoint").get("P1").equals("Махачкала"));
        handBack(find);
        String shown = screen(main);
        assertTrue(shown, shown.contains("улица Ярагского,12,3"));
        assertEquals("улица Ярагского", server.lastParams("PreCalcOrder").get("P10"));
        assertEquals("12", server.lastParams("PreCalcOrder").get("P11"));
        assertEquals("у аптеки", server.lastParams("PreCalcOrder").get("P15"));
        // P13 not being 0.0 shows that the pickup reached the price request with a geocoded value.
        assertFalse(server.lastParams("PreCalcOrder").get("P13").equals("0.0"));
    }

    @Test
    public void pickupHouseNotFoundKeepsTheButtonDisabledUntilAFoundOne() {
        mFindAddr find = openRow(0, 2).get();
        fillAddress(find, "Лермонт", "95", "", "");
        // House 95 is not found, so the button stays off. House 9 is found and turns it on.
        assertFalse(find.findViewById(R.id.CloseButton).isEnabled());
        ((EditText) find.findViewById(R.id.edit_find_home)).setText("9");
        waitUntil("found house", () -> find.findViewById(R.id.CloseButton).isEnabled());
    }

    @Test
    public void clearIconOfTheFieldInTheSecondColumnClearsIt() {
        mFindAddr find = openRow(0, 2).get();
        EditText porch = find.findViewById(R.id.edit_find_porch);
        porch.setText("3");
        // Lets the text change show the clear icon before the touch.
        shadowOf(Looper.getMainLooper()).idle();
        // Touches 5 px inside the right padding, where the clear icon is drawn.
        touch(porch, MotionEvent.ACTION_DOWN, porch.getWidth() - porch.getPaddingRight() - 5, porch.getHeight() / 2);
        assertEquals("", porch.getText().toString());
    }

    @Test
    public void destinationBySearchFillsToRowAndRecalculates() {
        mFindAddr find = openRow(1, 3).get();
        fillAddress(find, "Коркмас", "7", "1", "");
        handBack(find);
        String shown = screen(main);
        assertTrue(shown, shown.contains("улица Коркмасова,7,1"));
        assertEquals("улица Коркмасова", server.lastParams("PreCalcOrder").get("P18"));
        assertEquals("7", server.lastParams("PreCalcOrder").get("P19"));
        assertFalse(server.lastParams("PreCalcOrder").get("P21").equals("0.0"));
    }

    @Test
    public void savedAddressesMostUsedFirstFillOrDelete() {
        // The controller is kept so the activity can be destroyed later and the next open reloads
        // the saved list.
        ActivityController<mFindAddr> first = openRow(0, 2);
        mFindAddr find = first.get();
        fillAddress(find, "Коркмас", "7", "", "");
        shadowOf(find).clickMenuItem(1);
        fillAddress(find, "Ярагск", "12", "", "дом");
        shadowOf(find).clickMenuItem(1);
        // Saving the second address twice puts it ahead in the most-used order.
        shadowOf(find).clickMenuItem(1);
        first.pause().stop().destroy();
        // Takes the first search intent off the queue, so the next openRow peeks at the new one.
        shadowOf(main).getNextStartedActivityForResult();

        mFindAddr again = openRow(0, 2).get();
        ListView saved = again.findViewById(R.id.NearStreetList);
        // The most used address comes first, with its comment on its own line. The empty comment
        // of the other adds no line because texts skips empty views.
        assertEquals("улица Ярагского, 12\nдом\nулица Коркмасова, 7\n", texts(saved));
        saved.performItemClick(saved.getChildAt(0), 0, 0);
        assertEquals("улица Ярагского", ((EditText) again.findViewById(R.id.edit_find_street)).getText().toString());
        assertEquals("12", ((EditText) again.findViewById(R.id.edit_find_home)).getText().toString());
        assertEquals("дом", ((EditText) again.findViewById(R.id.edit_comment)).getText().toString());
        // The same check runs after a tap on the entry and after "fill" from its menu. Lat must
        // not be "0".
        Runnable savedPlaceHandedBack = () -> { // no geocode resets it to 0
            assertTrue(again.findViewById(R.id.CloseButton).isEnabled());
            again.findViewById(R.id.CloseButton).performClick();
            assertFalse(shadowOf(again).getResultIntent().getStringExtra("Lat").equals("0"));
        };
        savedPlaceHandedBack.run();

        // The second entry's edit icon opens a menu; item 1 deletes the entry, item 0 (below)
        // fills the fields.
        saved.getChildAt(1).findViewById(R.id.icon_edit_addrr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("улица Ярагского, 12\nдом\n", texts(saved));
        saved.getChildAt(0).findViewById(R.id.icon_edit_addrr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        savedPlaceHandedBack.run();
    }

    static void touch(View v, int action, float x, float y) {
        // Builds one event whose down time and event time are equal.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Waits for the count of FindNearStreet lookups and for the answer under the map. */
    String shownAfter(AddressOnMap onMap, int lookups) {
        TextView street = onMap.findViewById(R.id.street_find_on_map);
        String looking = onMap.getString(R.string.InfoMessage11);
        // Waits for exactly the expected number of lookups and for text other than the "looking"
        // placeholder.
        waitUntil("street under the map", () -> Collections.frequency(server.requests(), "FindNearStreet") == lookups
                && !street.getText().toString().equals(looking));
        return street.getText().toString();
    }

    @Test
    public void mapDragAndTapLookUpStreetThatGoesBackToSearch() {
        mFindAddr find = openRow(0, 2).get();
        shadowOf(find).clickMenuItem(2);
        ShadowActivity.IntentForResult started = shadowOf(find).getNextStartedActivityForResult();
        // a slow network: the lookup of the starting point has not answered when the map is moved
        List<Runnable> held = new ArrayList<>();
        // The executor collects tasks instead of running them. This holds back the start lookup
        // and the lookup after the drag.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AddressOnMap onMap = Robolectric.buildActivity(AddressOnMap.class, started.intent).setup().get();
        View map = onMap.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        touch(map, MotionEvent.ACTION_DOWN, 100, 100);
        touch(map, MotionEvent.ACTION_MOVE, 100, 160);
        touch(map, MotionEvent.ACTION_UP, 100, 220);
        ShadowPausedAsyncTask.reset();
        // Runs the held lookups off the main thread. shownAfter then waits for the second answer
        // to appear.
        new Thread(() -> held.forEach(Runnable::run)).start();
        shownAfter(onMap, 2);
        touch(map, MotionEvent.ACTION_DOWN, 40, 40);
        touch(map, MotionEvent.ACTION_UP, 40, 40);
        // The tap at (40, 40) starts the third lookup.
        String tapped = shownAfter(onMap, 3);
        // A space followed by digits at the end means a house number was found.
        assertTrue(tapped, tapped.matches(".+ \\d+")); // the house, not the street alone

        onMap.findViewById(R.id.apple_street_find).performClick();
        // The apply button's result goes back to the search. Its street and house fields together
        // must equal the text under the map.
        shadowOf(find).receiveResult(started.intent, shadowOf(onMap).getResultCode(), shadowOf(onMap).getResultIntent());
        assertEquals(tapped, ((EditText) find.findViewById(R.id.edit_find_street)).getText() + " "
                + ((EditText) find.findViewById(R.id.edit_find_home)).getText());
    }
}
