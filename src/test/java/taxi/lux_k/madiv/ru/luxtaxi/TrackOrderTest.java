/*
 * Places an order with placeOrder and opens CarGoesToPassenger on it, then changes the order's
 * status on the server and waits for the screen, the status notification, the vibrator and the
 * saved order to follow. Other tests end the order by the close button, a station cancel or
 * expiry, and check that the screen finishes and the notification and stored order are cleared.
 * count and notificationText read the server's request log and the notification posted under id
 * 6468387.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import ru.madiv.salam.taxi.R;

public class TrackOrderTest extends OrderTestBase {

    @Test
    public void followsTheOrderThroughItsStatuses() {
        // placeOrder yields the intent that opens tracking for the new order. lastOrderUuid is the
        // key every later setOrderStatus uses.
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        String uuid = server.lastOrderUuid();
        Marker passenger = (Marker) field(track, "passengerMarker");
        assertEquals(42.98829, passenger.getPosition().latitude, 1e-4);
        TextView status = track.findViewById(R.id.StatusInfoOrder);
        TextView time = track.findViewById(R.id.time_info_order);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        waitUntil("Published", () -> status.getText().toString().equals("Ищем для вас машину"));
        // While searching, the line shows the pickup date and time and a countdown. The "00:"
        // pattern requires less than an hour to remain.
        assertTrue(time.getText().toString(), time.getText().toString().matches("Подача \\d\\d\\.\\d\\d \\d\\d:\\d\\d, осталось 00:\\d\\d:\\d\\d"));
        // By the time near cars appear, exactly two GetNearCar requests are expected. Backdating
        // the request time then makes the screen ask a third time.
        waitUntil("near cars", () -> track.nearCars.size() > 0 && count("GetNearCar") == 2);
        track.lastNearCarsRequestTime -= 15000; // System.currentTimeMillis runs in real time here: as if 15 s had passed
        waitUntil("GetNearCar again", () -> count("GetNearCar") > 2);
        assertTrue(notificationText(nm).contains(track.getString(R.string.InfoMessage2)));

        // The vibrator record is cleared so that the 200 ms read below comes only from this status
        // change.
        ShadowVibrator.reset();
        server.setOrderStatus(uuid, "CarOnTheWayToPassenger");
        waitUntil("car on the way", () -> status.getText().toString().equals("К вам едет Lada Vesta серый, Е789ОР 05. Водитель Арсен Курбанов"));
        assertEquals(200, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Marker driver = (Marker) field(track, "driverMarker");
        assertTrue(driver.isVisible());
        assertEquals(42.988, driver.getPosition().latitude, 1e-4);
        // Once a driver is assigned, the near-car markers are dropped and only the driver marker
        // is shown.
        assertEquals(0, track.nearCars.size());
        assertEquals("Машина будет через 2 мин", time.getText().toString());
        // The driver photo loads after the status text, so it is polled separately.
        waitUntil("driver photo", () -> ((Order) field(track, "currentOrder")).photo != null);
        assertTrue(notificationText(nm).contains(track.getString(R.string.InfoMessage49)));
        View call = track.findViewById(R.id.ButtonCallOrder);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(track).getNextStartedActivity();
        assertEquals("tel:+79280000103", dial.getDataString());

        server.setOrderStatus(uuid, "CabWaitingForPassenger");
        // This status opens a confirmation dialog. Its positive button must lead to a ConfOrder
        // request.
        waitUntil("confirm dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("ConfOrder", () -> server.requests().contains("ConfOrder"));

        // commit writes synchronously, so the switch is off before the next status arrives and no
        // vibration (0 ms) is recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AlarmVibro", false).commit();
        ShadowVibrator.reset();
        server.setOrderStatus(uuid, "PassengerInCab");
        waitUntil("in cab", () -> status.getText().toString().equals("Приятной поездки!"));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        server.setOrderStatus(uuid, "Completed");
        // On Completed the screen finishes and starts mFinishOrder with the car as "model,
        // colour". The order remains in OrderDatabase, but the notification is gone ("" from
        // notificationText).
        waitUntil("finish screen", track::isFinishing);
        Intent finish = shadowOf(track).getNextStartedActivity();
        assertEquals(mFinishOrder.class.getName(), finish.getComponent().getClassName());
        assertEquals("Lada Vesta, серый", finish.getStringExtra("tmodel"));
        assertNotNull(new OrderDatabase(app).loadOrder());
        assertEquals("", notificationText(nm));
    }

    @Test
    public void pausesWhenTheScanServiceHasDied() {
        ActivityController<CarGoesToPassenger> c = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup();
        waitUntil("bound", () -> c.get().serviceMessenger != null);
        // Swaps in a messenger whose binder throws DeadObjectException on every transact, as when
        // the scan service has died. The test passes if pause completes without an exception.
        c.get().serviceMessenger = new Messenger((IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                (p, m, a) -> { if (m.getName().equals("transact")) throw new DeadObjectException(); return null; }));
        c.pause();
    }

    @Test
    public void silentSoundStillFollowsTheStatuses() {
        // An empty AlarmSound means no sound is chosen. Status changes must still reach the
        // screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("AlarmSound", "").commit();
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        TextView status = track.findViewById(R.id.StatusInfoOrder);
        server.setOrderStatus(server.lastOrderUuid(), "PassengerInCab");
        waitUntil("in cab", () -> status.getText().toString().equals("Приятной поездки!"));
    }

    /** The tracking screen with the service's status notification posted. */
    CarGoesToPassenger trackWithNotification() {
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        // Waits until the service has posted a notification with text, so the cancel tests know
        // there is one to remove.
        waitUntil("notification", () -> !notificationText(notifications()).isEmpty());
        return track;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void closeButtonCancelsTheOrderAndItsNotification() {
        CarGoesToPassenger track = trackWithNotification();
        track.findViewById(R.id.CloseButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("closed", track::isFinishing);
        assertEquals("CanceledByUser", server.orderStatus(server.lastOrderUuid()));
        assertNull(new OrderDatabase(app).loadOrder());
        // The notification is removed asynchronously after the user cancels, so it is polled
        // rather than checked once.
        waitUntil("no notification", () -> shadowOf(notifications()).getNotification(6468387) == null);
    }

    @Test
    public void orderTheStationCancelsLeavesNoNotification() {
        CarGoesToPassenger track = trackWithNotification();
        server.setOrderStatus(server.lastOrderUuid(), "CanceledByTaxistation");
        waitUntil("closed", track::isFinishing);
        // After a station cancel, the notification is expected to be gone as soon as the screen is
        // finishing.
        assertNull(shadowOf(notifications()).getNotification(6468387));
    }

    @Test
    public void expiredOrderIsRemovedAndTheScreenCloses() {
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        server.setOrderStatus(server.lastOrderUuid(), "Expired");
        waitUntil("closed", track::isFinishing);
        assertNull(new OrderDatabase(app).loadOrder());
    }

    /**
     * Counts every occurrence of the command in the server's recorded requests, in the order they
     * were made.
     */
    int count(String command) {
        int n = 0;
        for (String c : server.requests()) if (c.equals(command)) n++;
        return n;
    }

    static String notificationText(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(6468387);
        // Gives "" when no notification is posted, so callers can use isEmpty and contains. A
        // notification without EXTRA_TEXT yields "null" from String.valueOf.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
