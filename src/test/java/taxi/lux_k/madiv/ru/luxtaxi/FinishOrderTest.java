/*
 * Covers the screen that follows a trip. The first test has the server mark the order Completed
 * and waits for the tracking screen to close itself. It then checks the trip summary and the
 * driver photo download, and that closing with a rating clears the stored order and sends
 * FeedBackOrder. The second test takes a card order through PassengerInCab and the server's
 * before-close flag. It checks that the payment page is opened exactly once, even across a pause
 * and resume.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.madiv.salam.taxi.R;

public class FinishOrderTest extends OrderTestBase {

    @Test
    public void finishScreenShowsTheTripAndSendsTheRating() {
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        String uuid = server.lastOrderUuid();
        server.setOrderStatus(uuid, "Completed");
        // The tracking screen finishing is the sign that it has started the finish screen, whose
        // intent is then taken from the shadow.
        waitUntil("finish screen", track::isFinishing);
        mFinishOrder finish = Robolectric.buildActivity(mFinishOrder.class, shadowOf(track).getNextStartedActivity()).setup().get();
        String shown = screen(finish);
        assertTrue(shown, shown.contains("Е789ОР 05\nLada Vesta, серый\nАрсен Курбанов\n120 руб."));
        ImageView photo = finish.findViewById(R.id.driver_photo);
        // The image shown at start is kept, so the wait can see the downloaded photo replace it by
        // identity rather than by content.
        Drawable placeholder = photo.getDrawable();
        waitUntil("driver photo", () -> photo.getDrawable() != placeholder);

        ((RatingBar) finish.findViewById(R.id.feedback_rating)).setRating(4);
        ((EditText) finish.findViewById(R.id.feedback_comment)).setText("Всё хорошо");
        finish.findViewById(R.id.CloseButton).performClick();
        assertTrue(finish.isFinishing());
        // The stored order is already gone when the click returns, before the FeedBackOrder reply
        // is awaited.
        assertNull(new OrderDatabase(app).loadOrder());
        waitUntil("FeedBackOrder", () -> server.lastParams("FeedBackOrder") != null);
        Map<String, String> p = server.lastParams("FeedBackOrder");
        // Joining the three params into one string gives a single failure message that shows all
        // of them: the uuid, then 4, then the comment.
        assertEquals(uuid + " 4 Всё хорошо", p.get("P1") + " " + p.get("P2") + " " + p.get("P3"));
    }

    @Test
    public void paymentPageOpensOnce() {
        Intent trackIntent = placeOrder("card");
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, trackIntent).setup().get();
        String uuid = server.lastOrderUuid();
        server.setOrderStatus(uuid, "PassengerInCab");
        TextView status = track.findViewById(R.id.StatusInfoOrder);
        waitUntil("in cab", () -> status.getText().toString().equals("Приятной поездки!"));
        server.setBeforeClose(uuid, true);
        waitUntil("finish screen", track::isFinishing);
        Intent finishIntent = shadowOf(track).getNextStartedActivity();
        assertEquals(mFinishOrder.class.getName(), finishIntent.getComponent().getClassName());
        ActivityController<mFinishOrder> finish = Robolectric.buildActivity(mFinishOrder.class, finishIntent).setup();
        // A pause and resume gives the screen a second pass through its resume step; the list
        // built below must still hold exactly one page.
        finish.pause().resume();
        List<String> opened = new ArrayList<>();
        // Drains every intent the finish screen started and keeps only VIEW ones, so other starts
        // do not count against the single expected page.
        for (Intent i; (i = shadowOf(finish.get()).getNextStartedActivity()) != null; )
            if (Intent.ACTION_VIEW.equals(i.getAction())) opened.add(i.getDataString());
        assertEquals(Arrays.asList(server.baseUrl() + "/stub/pay?order=" + uuid), opened);
    }
}
