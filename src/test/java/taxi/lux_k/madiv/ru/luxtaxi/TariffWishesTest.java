/*
 * Opens mAddOptEquip from a row of the order form and chooses the second tariff and a wish there.
 * It hands the result back with receiveResult and checks both the form's text and the parameters
 * of the price request that follows. A second test starts mAddOptEquip directly, with only a
 * tariff uuid or with no extras, to check that the spinner and wish list still work.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import ru.madiv.salam.taxi.R;

/** Another tariff and a wish chosen in mAddOptEquip reach the form and the order. */
public class TariffWishesTest extends AppTestBase {
    @Test
    public void tariffAndWishComeBackToFormAndOrder() {
        MainActivity main = launchMain().get();
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
        ListView rows = main.findViewById(R.id.lvMain);
        // The fourth row of the form (child 3) is the one that starts mAddOptEquip for a result.
        // Moving this row would break the capture on the next line.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        mAddOptEquip equip = Robolectric.buildActivity(mAddOptEquip.class, started.intent).setup().get();

        ((Spinner) equip.findViewById(R.id.tarrifs_list)).setSelection(1);
        // The spinner's selection listener runs through the looper. Without idling, the wish list
        // would still show the first tariff's wishes.
        shadowOf(Looper.getMainLooper()).idle();
        ListView wishes = equip.findViewById(R.id.listView_equip);
        String listed = texts(wishes);
        assertTrue(listed, listed.contains("Некурящий водитель"));
        // Ticks the EquipEnable box of the third wish row, which is what P6 is expected to reflect
        // below.
        wishes.getChildAt(2).findViewById(R.id.EquipEnable).performClick();
        equip.findViewById(R.id.CloseButton).performClick();

        // Clearing first makes the awaited PreCalcOrder the one caused by the returned result, not
        // one sent at launch.
        server.clearRequests();
        shadowOf(main).receiveResult(started.intent, shadowOf(equip).getResultCode(), shadowOf(equip).getResultIntent());
        waitUntil("price asked", () -> server.requests().contains("PreCalcOrder"));
        String shown = screen(main);
        // The second tariff's name is shown on the form followed by the InfoMessage65 text.
        assertTrue(shown, shown.contains("Комфорт" + main.getString(R.string.InfoMessage65)));
        // P6 and P30 of the price request must carry fixed values that match the wish and tariff
        // chosen above.
        assertEquals("5;", server.lastParams("PreCalcOrder").get("P6"));
        assertEquals("b1f0a3c2-6d1e-4e8a-9f10-000000000002", server.lastParams("PreCalcOrder").get("P30"));
    }

    @Test
    public void screenStartedWithOnlyTheTariffOrNoExtrasShowsTheTariffsWishes() {
        MainActivity main = launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        waitUntil("tariffs", () -> mApp.tariffs.size() > 0);
        // Only the uuid_tarif extra is given, taken from the second loaded tariff, so the spinner
        // is expected to open at position 1.
        Intent only = new Intent(app, mAddOptEquip.class).putExtra("uuid_tarif", mApp.tariffs.get(1).uuid);
        mAddOptEquip equip = Robolectric.buildActivity(mAddOptEquip.class, only).setup().get();
        assertEquals(1, ((Spinner) equip.findViewById(R.id.tarrifs_list)).getSelectedItemPosition());
        // With no extras at all, setup must still succeed and a selection made afterwards must
        // still fill the wish list.
        equip = Robolectric.buildActivity(mAddOptEquip.class, new Intent(app, mAddOptEquip.class)).setup().get();
        ((Spinner) equip.findViewById(R.id.tarrifs_list)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(equip.findViewById(R.id.listView_equip)).contains("Некурящий водитель"));
    }
}
