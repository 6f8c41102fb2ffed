/*
 * Helpers and tests for the main screen's order form. The form is a ListView whose rows include
 * pickup (0), destination (1), time (2), payment (4) and passenger (5), with the price last. The
 * helpers read a row by having the adapter build a fresh view. They click rows and dialog buttons
 * and then idle the main looper so posted work runs, and they hand back an address result as the
 * search screen does. The tests cover the drawer, scrolling and rebuilding the form, restoring an
 * order the server knows, the GPS-off dialog, placing an order, price refresh, booking time,
 * payment choices, another passenger and the double back press.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import ru.madiv.salam.taxi.R;

/** The order form: start, price, time, payment, passenger, placing the order. */
public class OrderFormTest extends AppTestBase {
    /**
     * Id of a known client; LocationTest reuses it through this field.
     */
    static final String CLIENT = "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a01";

    static void pref(Context c, String key, String value) {
        // commit writes synchronously, so the value is visible to an activity started right after.
        PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
    }

    /** Launches the main screen and waits for GetMyInfoN1's tariffs. */
    MainActivity start() {
        MainActivity main = launchMain().get();
        waitUntil("tariffs", () -> ((TMainClassApp) main.getApplication()).tariffs.size() > 0);
        return main;
    }

    static ListView form(MainActivity main) {
        return (ListView) main.findViewById(R.id.lvMain);
    }

    /** The form's row as its adapter draws it (the last row is the price). */
    static View rowView(MainActivity main, int pos) {
        ListView lv = form(main);
        // A negative position means the last row, the price. getView with a null convertView
        // builds a fresh row, so the text reflects the adapter's data now, not what is on screen.
        return lv.getAdapter().getView(pos < 0 ? lv.getAdapter().getCount() - 1 : pos, null, lv);
    }

    static String row(MainActivity main, int pos) {
        return texts(rowView(main, pos));
    }

    static int rowIcon(MainActivity main, int pos) {
        // Drawables are compared by the resource id the shadow records them as created from, so
        // icons are checked without comparing bitmaps.
        return shadowOf(((ImageView) rowView(main, pos).findViewById(R.id.EquipImage)).getDrawable()).getCreatedFromResId();
    }

    static boolean spinnerShown(MainActivity main) {
        return rowView(main, -1).findViewById(R.id.FindProgressBar).getVisibility() == View.VISIBLE;
    }

    static void click(ListView lv, int pos) {
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // Idling the main looper runs what the click posted, such as starting a screen or showing
        // a dialog, before the caller checks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String priceRow(MainActivity main) {
        return row(main, -1);
    }

    /** The result mFindAddr hands back for an address of Махачкала. */
    static Intent address(String street, String house, String porch, String lat, String lon) {
        Intent back = new Intent();
        // These four keys are present in the result but empty.
        for (String key : new String[]{"AdminRegion", "CountryFullName", "ShortName", "Comment"}) back.putExtra(key, "");
        return back.putExtra("CountryName", "Россия").putExtra("LocalityName", "Махачкала").putExtra("ThoroughfareName", street)
                .putExtra("PremiseNumber", house).putExtra("Porch", porch).putExtra("Lat", lat).putExtra("Lon", lon);
    }

    /** The from-row opens the search screen; it hands back улица Ярагского 12 as mFindAddr does. */
    static void setPickup(MainActivity main) {
        click(form(main), 0);
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(mFindAddr.class.getName(), search.getComponent().getClassName());
        // The result goes straight to the main screen with result code 2, as if the search screen
        // had finished, carrying house, porch and coordinates as strings.
        shadowOf(main).receiveResult(search, 2, address("улица Ярагского", "12", "2", "42.985538", "47.496046"));
    }

    static AlertDialog dialog() {
        // The latest dialog is cast to the support AlertDialog, so this works only for dialogs of
        // that type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top (BUTTON_POSITIVE, ...). */
    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsDrawerFromStoredOrgAndTariffsItem() {
        pref(app, "UUID_Client", "7d2f9a10-3c4b-4e5f-8a6b-1c2d3e4f5a02");
        pref(app, "fio", "Алиев Магомед");
        MainActivity main = start();
        ListView drawer = (ListView) main.findViewById(R.id.main_menu_list_view);
        // The organisation name arrives after start, so the test waits for it before reading the
        // whole drawer.
        waitUntil("org name", () -> texts(drawer).contains("ООО «Каспий-Сервис»"));
        String shown = texts(drawer);
        assertTrue(shown, shown.contains("Алиев Магомед"));
        assertTrue(shown, shown.contains(main.getString(R.string.MainMenu1)));
        assertTrue(shown, shown.contains(main.getString(R.string.MainMenu7)));
        // The tariffs item is in the options menu rather than the drawer, and it opens the tariffs
        // screen.
        shadowOf(main).clickMenuItem(R.id.tarif_info);
        assertEquals(FormViewTarrifs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "+w320dp-h200dp")
    public void drawerRowsScrolledIntoViewShowTheirOwnLabels() {
        MainActivity main = start();
        ListView drawer = (ListView) main.findViewById(R.id.main_menu_list_view);
        // On the 320 by 200 dp screen only part of the drawer fits, so scrolling 2000 px to the
        // end makes the list recycle row views.
        drawer.scrollListBy(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StringBuilder expected = new StringBuilder();
        // Position 0 is a header, so list position p shows drawerItems.get(p - 1); starting at 1
        // skips the header even when it is still visible.
        for (int p = Math.max(1, drawer.getFirstVisiblePosition()); p <= drawer.getLastVisiblePosition(); p++)
            expected.append(main.drawerItems.get(p - 1).key).append('\n');
        // The last visible row must be the MainMenu6 item, which proves the scroll reached the
        // end.
        assertEquals(main.getString(R.string.MainMenu6), main.drawerItems.get(drawer.getLastVisiblePosition() - 1).key);
        // Recycled rows must show their own labels, so the visible text equals the expected labels
        // in order.
        assertEquals(expected.toString(), texts(drawer));
    }

    @Test
    @Config(qualifiers = "+w320dp-h200dp")
    public void formRowsKeepTheirLayoutWhenScrolledAndWhenTheFormIsMadeAgain() {
        MainActivity main = start();
        ListView lv = form(main);
        int rows = lv.getAdapter().getCount();
        // The list is a row high: each step scrolls less than its height.
        for (int i = 0; i < rows * 2; i++) lv.scrollListBy(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The last position reached is rows - 1, the price row, whose view still has its
        // PreCalcText after recycling.
        assertEquals(rows - 1, lv.getLastVisiblePosition());
        assertNotNull(lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.PreCalcText));
        for (int i = 0; i < rows * 2; i++) lv.scrollListBy(-2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Back at the top, the first row shows the pickup label and NotSelect again, not text left
        // in a recycled view.
        assertEquals("Откуда\n" + main.getString(R.string.NotSelect) + "\n", texts(lv.getChildAt(0)));
        // The fragment's view made again on the same fragment (as on return from the back stack).
        android.app.Fragment f = main.getFragmentManager().findFragmentByTag("AddNewOrder");
        main.getFragmentManager().beginTransaction().detach(f).commitNow();
        // commitNow runs the detach and attach at once, so the rebuilt form can be checked
        // straight away; it must keep the same row count.
        main.getFragmentManager().beginTransaction().attach(f).commitNow();
        assertEquals(rows, form(main).getAdapter().getCount());
    }

    @Test
    public void activeOrderTheServerKnowsIsFetchedStoredAndFollowed() {
        pref(app, "UUID_Client", CLIENT);
        MainActivity first = start();
        setPickup(first);
        first.submitNewOrder();
        // Placing the order stores it on the phone; deleting it afterwards leaves only the server
        // knowing about the order.
        waitUntil("order placed", () -> new OrderDatabase(app).loadOrder() != null);
        new OrderDatabase(app).deleteOrder(server.lastOrderUuid()); // the phone forgets it
        MainActivity main = launchMain().get();
        // A fresh main screen must ask the server with GetOrder, store what it learns, and start
        // the tracking screen for a result.
        waitUntil("tracking screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(CarGoesToPassenger.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(server.requests().contains("GetOrder"));
        Order stored = new OrderDatabase(main).loadOrder();
        assertEquals(server.lastOrderUuid(), stored.orderId);
        // The stored order is rebuilt from the server's reply, down to the pickup street.
        assertEquals("улица Ярагского", stored.sourceStreet);
    }

    @Test
    public void gpsOffShowsTheDialogThatOpensLocationSettings() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = launchMain().get();
        // With GPS off, the main screen shows a dialog at launch, and its positive button starts
        // the location-settings action.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void knownClientPlacesTheOrderAfterTheServersErrParam() {
        pref(app, "UUID_Client", CLIENT);
        MainActivity main = start();
        // Ordering with no pickup set makes the server answer with an error, and its text is shown
        // on screen.
        main.findViewById(R.id.CloseButton).performClick();
        waitUntil("err_param", () -> screen(main).contains("Укажите адрес подачи"));
        // The order button is enabled again after the error, so the user can retry.
        assertTrue(main.findViewById(R.id.CloseButton).isEnabled());
        setPickup(main);
        // The pickup row joins street, house and porch with commas and no spaces.
        assertTrue(row(main, 0), row(main, 0).contains("улица Ярагского,12,2"));
        main.findViewById(R.id.CloseButton).performClick();
        waitUntil("tracking screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent tracking = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CarGoesToPassenger.class.getName(), tracking.getComponent().getClassName());
        // The order the server created is the one stored on the phone.
        assertEquals(server.lastOrderUuid(), new OrderDatabase(main).loadOrder().orderId);
        // The tracking screen closes (it sets no result): the form has started afresh.
        shadowOf(main).receiveResult(tracking, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Откуда\n" + main.getString(R.string.NotSelect) + "\n", row(main, 0));
    }

    @Test
    public void priceFollowsEachChangeWithTheSpinnerWhileWaiting() {
        pref(app, "UUID_Client", CLIENT);
        MainActivity main = start();
        setPickup(main);
        // The spinner shows as soon as the pickup changes and hides once the price arrives.
        assertTrue(spinnerShown(main));
        waitUntil("price", () -> priceRow(main).contains("руб."));
        String first = priceRow(main);
        // The price row gives the cost in roubles, the travel minutes and the distance in km, for
        // example "Стоимость 120 руб., в пути 15 мин, 4.2 км".
        assertTrue(first, first.matches("Стоимость \\d+ руб\\., в пути \\d+ мин, [\\d.]+ км\\s*"));
        assertFalse(spinnerShown(main));
        // The destination: the price is worked out again.
        click(form(main), 1);
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(search, 2, address("проспект Петра Первого", "40", "", "42.948", "47.522"));
        assertTrue(spinnerShown(main));
        // The new price must differ from the first, so the old text cannot satisfy the wait.
        waitUntil("new price", () -> priceRow(main).contains("руб.") && !priceRow(main).equals(first));
        // The destination street is sent as P18, just as the pickup street is sent as P10.
        assertEquals("проспект Петра Первого", server.lastParams("PreCalcOrder").get("P18"));
        assertEquals(row(main, 1), "Куда\nпроспект Петра Первого,40\n", row(main, 1));
    }

    @Test
    public void bookingTimeDialogSetsTimeRowAndIcon() {
        pref(app, "UUID_Client", CLIENT);
        MainActivity main = start();
        click(form(main), 2);
        AlertDialog d = dialog();
        // Day value 0 shows the InfoMessage64 label; value 1, set below, is checked as tomorrow.
        assertEquals(main.getString(R.string.InfoMessage64), ((NumberPicker) d.findViewById(R.id.DayBookingTime)).getDisplayedValues()[0]);
        ((NumberPicker) d.findViewById(R.id.DayBookingTime)).setValue(1);
        ((NumberPicker) d.findViewById(R.id.HourBookingTime)).setValue(9);
        ((NumberPicker) d.findViewById(R.id.MinuteBookingTime)).setValue(6);
        ((CheckBox) d.findViewById(R.id.NearestTime)).setChecked(true);
        // Clearing the log lets the wait below see only the price request caused by the new time.
        server.clearRequests();
        press(AlertDialog.BUTTON_POSITIVE);
        Date tomorrow = new Date();
        tomorrow.setDate(tomorrow.getDate() + 1);
        tomorrow.setHours(9);
        tomorrow.setMinutes(30);
        // Day 1, hour 9 and minute 6 give tomorrow at 09:30, so each minute step is 5 minutes: 6 ×
        // 5 = 30.
        assertTrue(row(main, 2), row(main, 2).contains(new SimpleDateFormat("EE dd MMMM HH:mm").format(tomorrow)));
        assertEquals(R.drawable.fastergreen, rowIcon(main, 2));
        waitUntil("price request", () -> server.requests().contains("PreCalcOrder"));
        // The booking time is sent as P1 in local ISO form without a zone, and the ticked
        // NearestTime box is sent as P2 = "true".
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow) + "T09:30:00", server.lastParams("PreCalcOrder").get("P1"));
        assertEquals("true", server.lastParams("PreCalcOrder").get("P2"));
    }

    @Test
    public void paymentDialogListsTariffsPayTypesCardsAndBonus() {
        pref(app, "UUID_Client", CLIENT);
        MainActivity main = start();
        // No stored card: the card row adds one.
        click(form(main), 4);
        ListView pays = (ListView) dialog().findViewById(R.id.listView_type_pay);
        assertEquals("Наличные\nБанковская карта\nДобавить карту\nБаллы\n150 Баллы\n", texts(pays));
        // With no card stored, position 1 opens the card list screen instead of selecting a card.
        pays.performItemClick(null, 1, 1);
        assertEquals(FormListCreditCard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        ArrayList<ClientInfo> cards = new ArrayList<>();
        for (String[] c : new String[][]{{"VISA", "**** 1111"}, {"MASTERCARD", "**** 2222"}}) {
            ClientInfo card = new ClientInfo();
            card.uuid = "uuid-" + c[0];
            card.type = c[0];
            card.info = c[1];
            cards.add(card);
        }
        new OrderDatabase(app).replaceClientCards(cards); // as the cards screen stores them
        click(form(main), 4);
        pays = (ListView) dialog().findViewById(R.id.listView_type_pay);
        assertEquals(4, pays.getAdapter().getCount());
        assertTrue(texts(pays), texts(pays).contains("**** 2222 [MASTERCARD]"));
        pays.performItemClick(null, 1, 1);
        // With cards stored, position 1 selects the first card instead of opening a screen, and
        // the row shows its masked number with the visa icon.
        assertEquals(main.getString(R.string.MainMenuTypePay) + "\n**** 1111 \n", row(main, 4));
        assertEquals(R.drawable.visa_big, rowIcon(main, 4));
        click(form(main), 4);
        ((ListView) dialog().findViewById(R.id.listView_type_pay)).performItemClick(null, 3, 3);
        // Position 3 selects points, and the row's icon turns to card_pay_off.
        assertTrue(row(main, 4), row(main, 4).contains("Баллы"));
        assertEquals(R.drawable.card_pay_off, rowIcon(main, 4));
    }

    @Test
    @Config(qualifiers = "ru-rRU")
    public void anotherPassengerShowsInItsRowAndNotNeededClearsIt() {
        MainActivity main = start();
        click(form(main), 5);
        // Under the ru-RU locale, the phone field starts with the +7 region prefix.
        assertEquals("+7", ((EditText) dialog().findViewById(R.id.region_phone)).getText().toString());
        ((EditText) dialog().findViewById(R.id.activate_phone_text)).setText("9001112233");
        ((EditText) dialog().findViewById(R.id.name_passengers)).setText("Иван");
        press(AlertDialog.BUTTON_POSITIVE);
        // The ten digits are shown with the region prefix, brackets and dashes, followed by the
        // name.
        assertEquals(main.getString(R.string.InfoMessage62) + "\n+7(900)111-22-33, Иван\n", row(main, 5));
        assertEquals(R.drawable.add_pers_on, rowIcon(main, 5));
        click(form(main), 5);
        assertEquals("Иван", ((EditText) dialog().findViewById(R.id.name_passengers)).getText().toString());
        // The negative button clears the passenger, so the row text and icon go back to their
        // empty state.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Другой пассажир\n", row(main, 5));
        assertEquals(R.drawable.add_pers_off, rowIcon(main, 5));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws InterruptedException {
        MainActivity main = start();
        main.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen(main), screen(main).contains(main.getString(R.string.InfoMessage1)));
        // The app reads the wall clock (System.currentTimeMillis).
        Thread.sleep(2100);
        // More than two seconds after the first press, this press does not quit the app; it starts
        // a new window.
        main.onBackPressed();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // A second press within two seconds of the last one kills the process.
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
