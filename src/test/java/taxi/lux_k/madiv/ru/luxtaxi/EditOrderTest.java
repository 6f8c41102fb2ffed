/*
 * Drives the order-editing path from end to end. A placed order's tracking screen opens the edit
 * form through its edit button. The form shows the order that GetOrder returns. Picking the
 * "points" pay type in the dialog then sends UpdateRequest and changes the shown pay type.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.madiv.salam.taxi.R;

public class EditOrderTest extends OrderTestBase {

    @Test
    public void editScreenShowsTheOrderAndChangesItsPayType() {
        CarGoesToPassenger track = Robolectric.buildActivity(CarGoesToPassenger.class, placeOrder()).setup().get();
        track.findViewById(R.id.ButtonEditOrder).performClick();
        Intent edit = shadowOf(track).getNextStartedActivity();
        FormEditOrder form = Robolectric.buildActivity(FormEditOrder.class, edit).setup().get();
        TextView payType = form.findViewById(R.id.TypePay);
        // The pay-type text stays empty until the GetOrder reply fills the form, so its first
        // non-empty value marks that the order has been shown.
        waitUntil("GetOrder", () -> payType.getText().length() > 0);
        String shown = screen(form);
        assertTrue(shown, shown.contains("Заказ № 2001\n") && shown.contains("улица Ярагского, 12\n") && shown.contains("Эконом\n"));
        assertEquals("Наличные", payType.getText().toString());

        form.findViewById(R.id.ChangeTypePay).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listView_type_pay);
        int points = 0;
        while (!form.payOptions.get(points).sysName.equals("points")) points++;
        list.performItemClick(list.getAdapter().getView(points, null, list), points, points);
        waitUntil("UpdateRequest", () -> payType.getText().toString().equals("Баллы"));
        // UpdateRequest carries the chosen option's system name as P3, not its shown label.
        assertEquals("points", server.lastParams("UpdateRequest").get("P3"));
    }
}
