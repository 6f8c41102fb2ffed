/*
 * Tests the card list and add screens against the server. The first test seeds the local card
 * store, holds the background load to see the stored card, and releases it to see the server's
 * list replace it. It then adds a card, checks its picture in the list and in the payment row, and
 * deletes one card both on the server and in the store. The second test goes through phone and PIN
 * sign-in first. It then checks that the add form refuses each incomplete field in turn without
 * calling the server.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.madiv.salam.taxi.R;

public class CardsTest extends AppTestBase {

    /**
     * Clicks a button of the most recent dialog, for example DialogInterface.BUTTON_POSITIVE.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The intent the activity started for a result to open cls (Robolectric also lists plain starts there). */
    static Intent startedForResult(Activity a, Class<?> cls) {
        // Takes started intents off the queue until one opens cls. Skipped intents are lost, and
        // an exhausted queue fails the test.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (r.intent.getComponent().getClassName().equals(cls.getName())) return r.intent;
        throw new AssertionError(cls.getSimpleName() + " not opened");
    }

    @Test
    public void storedCardsThenServerListAddAndDelete() {
        MainActivity main = HistoryTest.startKnownClient(this);
        ClientInfo old = new ClientInfo();
        old.uuid = "old-card";
        old.type = "MASTERCARD";
        old.info = "**** **** **** 9999";
        ArrayList<ClientInfo> stored = new ArrayList<>();
        stored.add(old);
        // Seeds the local store before the screen opens, so the first render can show only the
        // stored card.
        new OrderDatabase(app).replaceClientCards(stored);

        Intent open = HistoryTest.openFromDrawer(main, "config_pay");
        List<Runnable> held = new ArrayList<>();
        // Holding the tasks keeps the server's answer away until the stored card has been checked.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        FormListCreditCard list = Robolectric.buildActivity(FormListCreditCard.class, open).setup().get();
        assertTrue(screen(list), screen(list).contains("**** **** **** 9999"));
        ShadowPausedAsyncTask.reset();
        held.forEach(r -> new Thread(r).start());
        // The server's list replaces the stored one: exactly one card, whose uuid differs from
        // old-card.
        waitUntil("server cards", () -> list.cards.size() == 1 && !list.cards.get(0).uuid.equals("old-card"));
        assertEquals("VISA", list.cards.get(0).type);

        // add a card
        list.findViewById(R.id.CloseButton).performClick();
        Intent addIntent = startedForResult(list, FormAddCreditCard.class);
        FormAddCreditCard add = Robolectric.buildActivity(FormAddCreditCard.class, addIntent).setup().get();
        field(add, R.id.AddCardEditText).setText("5555444433331111");
        // The field groups the digits in fours while typing.
        assertEquals("5555 4444 3333 1111", field(add, R.id.AddCardEditText).getText().toString());
        field(add, R.id.AddFIOCardEditText).setText("IVAN IVANOV");
        field(add, R.id.AddMonthCardEditText).setText("07");
        field(add, R.id.AddYearCardEditText).setText("29");
        field(add, R.id.AddCVVEditText).setText("123");
        add.findViewById(R.id.CloseButton).performClick();
        waitUntil("card added", add::isFinishing);
        // The number is sent without spaces, and P3 carries the expiry as MM/YY.
        assertEquals("5555444433331111", server.lastParams("AddCreditCard").get("P1"));
        assertEquals("07/29", server.lastParams("AddCreditCard").get("P3"));
        shadowOf(list).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitUntil("new card listed", () -> list.cards.size() == 2);
        assertTrue(screen(list), screen(list).contains("**** **** **** 1111"));
        // a MasterCard: the master picture in the list, mastercard_big in the form's payment row
        ListView lv = list.findViewById(R.id.listView_equip);
        // The added card is the second child.
        ImageView picture = lv.getChildAt(1).findViewById(R.id.type_card_image);
        assertEquals(R.drawable.master, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Row 4 is the payment row. Option 2 of its dialog is expected to be the new MasterCard.
        OrderFormTest.click(OrderFormTest.form(main), 4);
        ((ListView) OrderFormTest.dialog().findViewById(R.id.listView_type_pay)).performItemClick(null, 2, 2);
        assertEquals(R.drawable.mastercard_big, OrderFormTest.rowIcon(main, 4));

        // delete the first card
        String gone = list.cards.get(0).uuid;
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("card deleted", () -> list.cards.size() == 1);
        assertEquals(gone, server.lastParams("DelCreditCard").get("P1"));
        stored.clear();
        // Reloading the store shows that the deletion was mirrored locally, leaving one card.
        new OrderDatabase(app).loadClientCards(stored);
        assertEquals(1, stored.size());
    }

    @Test
    public void unknownClientGivesPhoneAndPinFirstAndAddRefusesIncompleteCard() {
        // a phone in Belarus that reports its own number
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // The network country and line number fill the phone dialog, split into +375 and the rest.
        shadowOf(tm).setNetworkCountryIso("by");
        shadowOf(tm).setLine1Number("+375291234567");
        MainActivity main = launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        waitUntil("tariffs", () -> mApp.tariffs.size() > 0);
        FormListCreditCard list = Robolectric.buildActivity(FormListCreditCard.class,
                HistoryTest.openFromDrawer(main, "config_pay")).setup().get();
        // ListCreditCard answers error_client: the phone dialog opens
        waitUntil("phone dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.activate_phone_text) != null);
        list.findViewById(R.id.CloseButton).performClick();
        android.app.Dialog phone = ShadowDialog.getLatestDialog();
        assertEquals("+375", ((EditText) phone.findViewById(R.id.region_phone)).getText().toString());
        assertEquals("291234567", ((EditText) phone.findViewById(R.id.activate_phone_text)).getText().toString());
        ((EditText) phone.findViewById(R.id.region_phone)).setText("+7");
        ((EditText) phone.findViewById(R.id.activate_phone_text)).setText("9001112233");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("PIN sent", () -> server.lastPin("+79001112233") != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.activate_pin_text) != null);
        // The SMS with the PIN fills the field.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{PhoneAuthTest.smsPdu("79001112233", server.lastPin("+79001112233"))}));
        EditText pin = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.activate_pin_text);
        waitUntil("PIN from the SMS", () -> pin.getText().toString().equals(server.lastPin("+79001112233")));
        press(DialogInterface.BUTTON_POSITIVE);
        // A stored client id marks sign-in as done. After that the list goes on to the add form.
        waitUntil("client stored", () -> !android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("UUID_Client", "").isEmpty());
        Intent addIntent = startedForResult(list, FormAddCreditCard.class);

        FormAddCreditCard add = Robolectric.buildActivity(FormAddCreditCard.class, addIntent).setup().get();
        int[] ids = {R.id.AddCardEditText, R.id.AddFIOCardEditText, R.id.AddCVVEditText, R.id.AddMonthCardEditText, R.id.AddYearCardEditText};
        String[] good = {"4111111111111111", "PETR PETROV", "321", "12", "30"};
        for (int i = 0; i < ids.length; i++) {
            // Makes field i the only bad field. The card number gets 15 digits and every other
            // field gets empty text.
            for (int j = 0; j < ids.length; j++) field(add, ids[j]).setText(j != i ? good[j] : i == 0 ? "411111111111111" : "");
            // Focus is moved to the next field, so that the assert below proves the form moves
            // focus back to the bad one. For i = 0, focus starts on the name field and must return
            // to the number field.
            field(add, ids[(i + 1) % ids.length]).requestFocus();
            add.findViewById(R.id.CloseButton).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue("field " + i, field(add, ids[i]).hasFocus());
            assertTrue(screen(add), screen(add).contains(add.getString(R.string.ErrorAddCreditCard)));
        }
        // None of the refused attempts reached the server.
        assertTrue(!server.requests().contains("AddCreditCard"));
    }
}
