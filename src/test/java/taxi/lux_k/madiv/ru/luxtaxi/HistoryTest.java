/*
 * Tests the order-history screen reached from the main screen's drawer. A history list stored in
 * preferences is shown at once, while the server request is held back on a collecting AsyncTask
 * executor. Releasing the request replaces that list with the server's orders, whose driver photos
 * then load, and a tap opens the detail screen. The second test checks that when the reply's list
 * shrinks because a record lacks a field, a tap on the visible rows still opens the matching
 * order.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.madiv.salam.taxi.R;

public class HistoryTest extends AppTestBase {
    static final String CLIENT = "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a01";

    /** Clicks the drawer row with the given action code, as the user does. */
    static Intent openFromDrawer(MainActivity main, String action) {
        // Items are matched by their action value, not by label or position, so the drawer's texts
        // or order can change without breaking callers.
        ListView menu = main.findViewById(R.id.main_menu_list_view);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof KeyValue && ((KeyValue) item).value.equals(action)) {
                // getChildAt counts only the rows currently laid out, so the item must be on
                // screen for the click to reach it.
                menu.performItemClick(menu.getChildAt(i), i, i);
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer item " + action);
    }

    /**
     * A stored history record with only its time, money and order number filled, so it can be told
     * apart from server records by its time text.
     */
    static final String STORED = "{\"tp\":\"01.01.2026 10:00\",\"money\":\"100 руб.\",\"os\":\"\",\"typepay\":\"\",\"start\":\"\","
            + "\"stop\":\"\",\"numzakaz\":\"1\",\"dist\":\"\",\"puuid\":\"\",\"pname\":\"\",\"tmodel\":\"\",\"tmarka\":\"\","
            + "\"tuuid\":\"\",\"route\":\"\",\"dci\":\"\"}";

    static MainActivity startKnownClient(AppTestBase t) {
        // commit writes synchronously, so the client id is in place before the main screen reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(t.app).edit().putString("UUID_Client", CLIENT).commit();
        MainActivity main = t.launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        // Tariffs arriving marks that start-up has finished, so the drawer and later requests do
        // not race it.
        waitUntil("tariffs", () -> mApp.tariffs.size() > 0);
        return main;
    }

    @Test
    public void historyShowsStoredListThenServerOnesAndOpensDetail() {
        MainActivity main = startKnownClient(this);
        // a list kept from an earlier visit
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HistroyListOrders", "[" + STORED + "]").commit();
        Intent open = openFromDrawer(main, "history");
        assertEquals(FormHistoryOrders.class.getName(), open.getComponent().getClassName());

        // the request waits until the stored list has been seen
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the screen can be checked with only the stored
        // list before any server reply.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FormHistoryOrders history = Robolectric.buildActivity(FormHistoryOrders.class, open).setup().get();
        String shown = screen(history);
        assertTrue(shown, shown.contains("01.01.2026 10:00") && shown.contains(history.getString(R.string.InfoMessage39)));
        ShadowPausedAsyncTask.reset();
        // After the executor is reset, each held task runs on its own thread, which releases the
        // server request.
        held.forEach(r -> new Thread(r).start());

        waitUntil("history", () -> history.orders.size() == 2);
        ListView lv = history.findViewById(R.id.history_listView);
        waitUntil("driver photos", () -> history.orders.stream().allMatch(o -> ((HistoryOrder) o).driverPhoto != null));
        shown = screen(history);
        // The header's @P1 placeholder is replaced by the order count, here 2.
        assertTrue(shown, shown.contains(history.getString(R.string.InfoMessage40).replace("@P1", "2")));
        // The stored record is dropped once the server list arrives; it is not merged with it.
        assertTrue(shown, !shown.contains("01.01.2026 10:00"));
        HistoryOrder first = (HistoryOrder) history.orders.get(0);
        assertTrue(shown, shown.contains(first.tp) && shown.contains(first.money) && shown.contains(first.tmarka));
        // Child 1 holds the first order because child 0 is the header row.
        assertEquals(first.driverPhoto, ((BitmapDrawable) ((ImageView) lv.getChildAt(1).findViewById(R.id.driver_photo)).getDrawable()).getBitmap());

        // Position 1 with id 0: the header shifts positions by one, and the id passed is the
        // position minus one.
        lv.performItemClick(lv.getChildAt(1), 1, 0);
        Intent detail = shadowOf(history).getNextStartedActivity();
        FormDetailOrderInfo info = Robolectric.buildActivity(FormDetailOrderInfo.class, detail).setup().get();
        assertEquals(first.numzakaz, info.getTitle().toString());
        assertEquals(first.money, ((TextView) info.findViewById(R.id.money)).getText().toString());
        assertEquals(first.start, ((TextView) info.findViewById(R.id.start)).getText().toString());
        assertEquals(first.pname, ((TextView) info.findViewById(R.id.pname)).getText().toString());
        ImageView photo = info.findViewById(R.id.driver_photo);
        Object placeholder = photo.getDrawable();
        waitUntil("detail photo", () -> photo.getDrawable() != placeholder);
        // The detail screen asks for the photo by the driver's puuid.
        assertEquals(first.puuid, server.lastParams("GetPhotoDriver").get("UUID"));
    }

    @Test
    public void replyWithAnIncompleteRecordKeepsTheListInStep() {
        MainActivity main = startKnownClient(this);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("HistroyListOrders", "[" + STORED + "," + STORED + "]").commit();
        server.leaveOutOfHistory("dci"); // the reply's second record has no "dci"
        Intent open = openFromDrawer(main, "history");
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FormHistoryOrders history = Robolectric.buildActivity(FormHistoryOrders.class, open).setup().get();
        ListView lv = history.findViewById(R.id.history_listView);
        assertEquals(3, lv.getChildCount()); // the header and both stored orders
        ShadowPausedAsyncTask.reset();
        held.forEach(r -> new Thread(r).start());
        waitUntil("the reply", () -> history.orders.size() == 1);
        // Idling the main looper for a second lets the list redraw posted after the reply run
        // before the tap.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        int last = lv.getChildCount() - 1; // the user taps the last row shown
        // The tap uses the last laid-out row and id position minus one; if the view still held
        // both stored rows, the detail opened would not match orders.get(0).
        lv.performItemClick(lv.getChildAt(last), last, last - 1);
        assertEquals(((HistoryOrder) history.orders.get(0)).numzakaz, shadowOf(history).getNextStartedActivity().getStringExtra("numzakaz"));
    }
}
