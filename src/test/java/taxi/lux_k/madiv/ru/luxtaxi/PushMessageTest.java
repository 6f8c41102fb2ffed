/*
 * Checks how pushes arrive through MyGcmListenerService. In the first test an order is placed
 * through OrderTestBase and the tracking screen is opened. The service's scan thread is then
 * stopped, so only a push can change the order. The push must update the screen text and the
 * stored status, post notification 77 and report DelivMsg "show". Opening MainActivity from that
 * notification reports "read". The second test posts two news pushes that have no status and
 * checks the intent stored in the later notification.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.madiv.salam.taxi.R;

public class PushMessageTest extends OrderTestBase {

    @Test
    public void orderStatusPushReachesTheScreenAndItsNotificationOpensTheApp() throws Exception {
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        TextView status = track.findViewById(R.id.StatusInfoOrder);
        waitUntil("Published", () -> status.getText().toString().equals("Ищем для вас машину"));
        // Stopping the polling thread and joining it means nothing else can update the order once
        // the push arrives; join is why the test throws Exception.
        service.get().scanThread.keepRunning = false; // only the push moves the order from here on
        service.get().scanThread.join();

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Key and value alternate, and the loop below turns each pair into a string extra of the
        // RECEIVE intent.
        String[] data = {"from", "1234567890", "command", "order_status", "id", "77", "title", "Такси", "message", "",
                "status", "CarOnTheWayToPassenger", "statuscomment", "К вам едет Kia Rio белый", "notifcomment", "Водитель выехал",
                "extra", "120 руб.", "lat", "42.9835", "lon", "47.503", "uuid", server.lastOrderUuid(),
                "puuid", "a3c5e7f9-1b2d-4f6a-8c0e-000000000c01", "dci", "", "route", "", "numzakaz", "2001", "pname", "Гасан Алиев",
                "tmodel", "Kia Rio, белый", "tmarka", "А123ВС 05", "dist", "3", "time", "4", "beforecloseorder", "0", "urlwebmoney", ""};
        for (int i = 0; i < data.length; i += 2) push.putExtra(data[i], data[i + 1]);
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);

        // The status line shows the push's statuscomment.
        waitUntil("push on the screen", () -> status.getText().toString().equals("К вам едет Kia Rio белый"));
        assertEquals("CarOnTheWayToPassenger", new OrderDatabase(app).loadOrder().status);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("notification", () -> shadowOf(nm).getNotification(77) != null);
        Notification n = shadowOf(nm).getNotification(77);
        // The notification title comes from the status ("Машина едет к вам"), not from the push's
        // title "Такси", and the text comes from notifcomment.
        assertEquals("Машина едет к вам / Водитель выехал",
                n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        waitUntil("DelivMsg show", () -> server.lastParams("DelivMsg") != null);
        // P1 carries the push id and P2 the event, here "show" once the notification is posted.
        assertEquals("77 show", server.lastParams("DelivMsg").get("P1") + " " + server.lastParams("DelivMsg").get("P2"));

        // Starting MainActivity from the notification's own intent must report the message as
        // read.
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        waitUntil("DelivMsg read", () -> "read".equals(server.lastParams("DelivMsg").get("P2")));
        assertEquals("77", server.lastParams("DelivMsg").get("P1"));
    }

    @Test
    public void newsPushesWithoutStatusEachOpenWithTheirOwnText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id = 80; id <= 81; id++) {
            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
            push.putExtra("id", "" + id).putExtra("title", "Новости").putExtra("notifcomment", "Скидка " + id);
            Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
            // The lambda needs an effectively final copy of the changing loop variable.
            int shown = id;
            waitUntil("notification " + id, () -> shadowOf(nm).getNotification(shown) != null);
        }
        // Notification ids follow the push id, and the later notification's intent must carry its
        // own id and title, with notifcomment as message.
        Intent opens = shadowOf(shadowOf(nm).getNotification(81).contentIntent).getSavedIntent();
        assertEquals("81 Новости Скидка 81", opens.getStringExtra("id") + " " + opens.getStringExtra("title") + " " + opens.getStringExtra("message"));
    }
}
