/*
 * Takes an unknown client through phone confirmation against the test server. The phone dialog
 * sends the number, the server's PIN is read back through lastPin, and a wrong PIN brings the
 * dialog back. An SMS broadcast built by smsPdu then fills the PIN field. The first test ends on
 * the tracking screen with one stored order. The second runs the same dialogs at launch with
 * AppConfig.startAutorization and no pickup, so the order is refused. The third checks the number
 * prefilled from a Belarusian line.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.dialog;
import static taxi.lux_k.madiv.ru.luxtaxi.OrderFormTest.press;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import ru.madiv.salam.taxi.R;

/** An unknown client confirms the phone with the PIN from the SMS, and the order goes out. */
public class PhoneAuthTest extends AppTestBase {

    /** An SMS-DELIVER PDU from the given number whose text (digits) is in the GSM 7-bit alphabet. */
    static byte[] smsPdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);
        b.write(0x04);
        b.write(from.length());
        b.write(0x91);
        // Each pair of digits becomes one byte with the second digit in the high nibble; an odd
        // last digit is padded with 0xF, so "79001112233" gives 0x97, 0x00, … and ends 0xF3.
        for (int i = 0; i < from.length(); i += 2)
            b.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        b.write(0);
        b.write(0);
        b.write(new byte[]{0x62, 0x21, 0x61, 0x02, 0x22, 0x00, 0x00}, 0, 7);
        // Seven bits per character rounded up to whole bytes: 4 digits take 28 bits, so (28 + 7) /
        // 8 = 4 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i), bit = i * 7;
            // The character code is used unchanged as its septet; the byte cast drops bits that
            // pass the end of this byte, and the next line puts them into the following byte.
            packed[bit / 8] |= (byte) (c << (bit % 8));
            // A septet starting at bit offset 2 or more crosses into the next byte: for i = 1, bit
            // = 7, so the low bit goes into byte 0 and c >> 1 goes into byte 1.
            if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        // The length written is the number of characters, not the number of packed bytes.
        b.write(text.length());
        b.write(packed, 0, packed.length);
        return b.toByteArray();
    }

    static EditText field(int id) {
        return (EditText) dialog().findViewById(id);
    }

    @Test
    public void unknownClientGetsPhoneAndPinDialogsAndThePinFromSmsPlacesTheOrder() {
        MainActivity main = launchMain().get();
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
        OrderFormTest.setPickup(main);
        main.findViewById(R.id.CloseButton).performClick();
        // With no UUID_Client stored, submitting the order from CloseButton opens the phone dialog
        // first.
        waitUntil("phone dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals("+7", field(R.id.region_phone).getText().toString());
        field(R.id.activate_phone_text).setText("9001112233");
        field(R.id.name_passengers).setText("Иван");
        press(AlertDialog.BUTTON_POSITIVE);
        // UUID_Tmp being set shows the server accepted the phone; lastPin is then looked up by the
        // full number, region prefix plus the typed digits.
        waitUntil("temporary token", () -> !PreferenceManager.getDefaultSharedPreferences(app).getString("UUID_Tmp", "").isEmpty());
        String pin = server.lastPin("+79001112233");

        // A wrong PIN asks again.
        field(R.id.activate_pin_text).setText(pin.equals("0000") ? "1111" : "0000");
        press(AlertDialog.BUTTON_POSITIVE);
        // The ActivateClientPIN request has gone out and the PIN dialog is showing again after the
        // wrong code.
        waitUntil("pin dialog again", () -> server.requests().contains("ActivateClientPIN") && dialog().isShowing());
        assertTrue(screen(main), screen(main).contains("Неверный код"));

        // The SMS with the PIN fills the field.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{smsPdu("79001112233", pin)}).putExtra("format", "3gpp"));
        // Idling delivers the broadcast to its receiver, so the PIN field is filled before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(pin, field(R.id.activate_pin_text).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        waitUntil("tracking screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(CarGoesToPassenger.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNotEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("UUID_Client", ""));
        // Opens the app's database directly, to check that the ActivOrder table holds exactly one
        // row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("nataxi_hist_order").getPath(), null, 0);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "ActivOrder"));
        db.close();
        // The stored order carries the id the server gave the order it received last.
        assertEquals(server.lastOrderUuid(), new OrderDatabase(app).loadOrder().orderId);
    }

    @Test
    public void startAutorizationAsksForThePhoneAtStartAndKeepsNoRefusedOrder() {
        AppConfig.startAutorization = 1;
        ActivityController<MainActivity> c = launchMain();
        // With startAutorization set to 1 the phone dialog is open at launch, before any order
        // form is used; here no name is entered.
        assertTrue(dialog().isShowing());
        assertEquals("+7", field(R.id.region_phone).getText().toString());
        field(R.id.activate_phone_text).setText("9001112233");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("PIN sent", () -> !PreferenceManager.getDefaultSharedPreferences(app).getString("UUID_Tmp", "").isEmpty());
        field(R.id.activate_pin_text).setText(server.lastPin("+79001112233"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The PIN places the order; with no pickup yet the server answers err_param, and no order is kept.
        waitUntil("err_param", () -> screen(c.get()).contains("Укажите адрес подачи"));
        // The client id is stored even though the order was refused.
        assertNotEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("UUID_Client", ""));
        // A pause and resume must start no tracking screen, which shows the refused order was not
        // kept to be resumed.
        c.pause().resume();
        assertEquals(null, shadowOf(c.get()).getNextStartedActivityForResult());
    }

    @Test
    public void belarusLineNumberFillsThePhoneWithoutTheCountryCode() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager reports the Belarusian network and line number the app reads
        // at launch.
        shadowOf(tm).setNetworkCountryIso("by");
        shadowOf(tm).setLine1Number("+375291234567");
        AppConfig.startAutorization = 1;
        launchMain();
        assertEquals("+375", field(R.id.region_phone).getText().toString());
        // Non-digits are stripped, so this holds whatever formatting the field applies to the
        // number.
        assertEquals("291234567", field(R.id.activate_phone_text).getText().toString().replaceAll("\\D", ""));
    }
}
