/*
 * Shows the stored current order as fetched from the server and lets the user change its payment
 * type. onCreate loads the order from OrderDatabase and starts an ApiTask GetOrder request behind
 * a progress dialog. ApiTask replies arrive in responseHandler, which fills the form through
 * fillOrderDetails or shows the error text. The pay-type dialog lists options built from the
 * order's tariff and the saved cards; picking one sends an UpdateRequest, whose reply refreshes
 * the form in the same way. Dialogs go through the Activity's managed showDialog, onCreateDialog,
 * onPrepareDialog and removeDialog cycle, with each dialog kind kept apart by an integer id.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

public class FormEditOrder extends AppCompatActivity {

    /**
     * Ids for the managed dialogs; onCreateDialog, onPrepareDialog, removeDialog and
     * responseHandler all tell the dialogs apart by these values.
     */
    final int loadDialogId = 1;
    final int updateDialogId = 2;
    final int typePayDialogId = 9;

    //сессия
    Order session = null;
    //база сессий
    OrderDatabase sessionStore = null;

    /**
     * cards, payOptions and currentOrder are filled while the pay-type dialog is built and are
     * reused when it is prepared again; payOptions is both the list the adapter shows and the list
     * the click handler indexes by position.
     */
    public ArrayList<ClientInfo> cards = new ArrayList<ClientInfo>();
    public ClientInfo selectedCard = null;
    public ArrayList<PayOption> payOptions = new ArrayList<PayOption>();
    public Order currentOrder = null;

    public PayTypeAdapter payAdapter = null;

    public void showMessage(String text) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Fills the form from a GetOrder or UpdateRequest reply body. Each field is read with get and
     * a String cast, so a missing key throws JSONException and stops the filling at that point,
     * leaving the later views as they were.
     */
    private void fillOrderDetails(String replyText) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(replyText);
        } catch (JSONException e) {
            Log.d("iTaxi", "JSON :" + e.getMessage());
        }
        try {
            TextView vOrderNumber = findViewById(R.id.order_number);

            TextView vTimePodachi = findViewById(R.id.TimePodachi);
            TextView vTXTStart = findViewById(R.id.TXTStart);
            TextView vTXTStop = findViewById(R.id.TXTStop);
            TextView vTypePay = findViewById(R.id.TypePay);
            TextView vComments = findViewById(R.id.Comments);
            TextView vOptEquip = findViewById(R.id.OptEquip);
            TextView vTarrif = findViewById(R.id.Tarrif);

            // booking_time is parsed in year-month-day'T'time form and shown again as day.month
            // hour:minute; if parsing fails, the time view is given the initial empty text.
            SimpleDateFormat sdf_in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat sdf_out = new SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH);

            String vTime = "";
            try {
                vTime = sdf_out.format(new Date(sdf_in.parse((String) jsonObject.get("booking_time")).getTime()));
            } catch (ParseException e) {
            }

            // The order number is put into the InfoMessage70 template in place of its @P1 marker.
            vOrderNumber.setText(getString(R.string.InfoMessage70).replace("@P1", (String) jsonObject.get("num")));
            vTimePodachi.setText(vTime);
            vTXTStart.setText((String) jsonObject.get("Source_FullName"));
            vTXTStop.setText((String) jsonObject.get("Destinations_FullName"));
            vOptEquip.setText((String) jsonObject.get("equip_txt"));

            // The reply carries a tariff id; the application object maps it to a display name.
            vTarrif.setText(((TMainClassApp) getApplication()).getTariffName((String) jsonObject.get("tariff")));
            // Known type_pay codes map to their own labels; any other value is shown with the
            // cashless label.
            if (((String) jsonObject.get("type_pay")).equals("cash")) {
                vTypePay.setText(getString(R.string.TypePayCash));
            } else if (((String) jsonObject.get("type_pay")).equals("cashless")) {
                vTypePay.setText(getString(R.string.TypePayCashless));
            } else if (((String) jsonObject.get("type_pay")).equals("card")) {
                vTypePay.setText(getString(R.string.TypePayCard));
            } else if (((String) jsonObject.get("type_pay")).equals("points")) {
                vTypePay.setText(getString(R.string.TypePayPoints));
            } else {
                vTypePay.setText(getString(R.string.TypePayCashless));
            }


            vComments.setText((String) jsonObject.get("Source_Comment"));
            Log.d("iTaxi", "=>");
            Log.d("iTaxi", "NUM :" + jsonObject.get("num"));
        } catch (JSONException e) {
            Log.d("iTaxi", "JSON :" + e.getMessage());
        }
    }

    /**
     * Same bar setup as the detail screen, plus a fixed title; it is called from
     * onCreateOptionsMenu.
     */
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(R.string.InfoMessage69);

        Log.d("iTaxi", "restoreActionBar");
    }

    /**
     * Created on the main thread, so ApiTask results are handled there and can touch views and
     * dialogs directly. Each ActionName is checked in its own if, and only arg2 of 10 is treated
     * as a reply whose body is JSON with result and err_txt.
     */
    private final Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // arg1 == 3: response from the server task
            if (msg.arg1 == 3) {

                String errText = "";
                String result = "";

                //результат из сообщения
                Bundle resultBundle = msg.getData();

                if (resultBundle != null) {
                    Log.d("iTaxi", resultBundle.getString("MessageText"));

                    // After a card deletion reply, the card list is requested again with
                    // ListCreditCard and err_txt is shown as a toast.
                    if (resultBundle.getString("ActionName").equals("DelCreditCard")) {

                        if (msg.arg2 == 10) {

                            try {
                                JSONObject jsonObject = new JSONObject(resultBundle.getString("MessageText"));
                                errText = (String) jsonObject.get("err_txt");
                                result = (String) jsonObject.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }

                            new ApiTask(FormEditOrder.this, responseHandler).execute(new String[]{"ListCreditCard"});
                            Toast.makeText(FormEditOrder.this, errText, Toast.LENGTH_SHORT).show();
                        } else {
                            // For other arg2 values the raw handler fields are shown as a toast.
                            String displayString = "Handler Arg1:" + msg.arg1
                                    + " Arg2:" + msg.arg2 + " Message:" +
                                    resultBundle.getString("MessageText");
                            Toast.makeText(FormEditOrder.this, displayString, Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (resultBundle.getString("ActionName").equals("GetOrder")) {
                        if (msg.arg2 == 10) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultBundle.getString("MessageText"));
                                errText = (String) jsonObject.get("err_txt");
                                result = (String) jsonObject.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // result starts unset to "done", so a body that fails to parse is
                            // handled as an error.
                            if (result.equals("done")) {
                                fillOrderDetails(resultBundle.getString("MessageText"));
                            } else {
                                showMessage(errText);
                            }
                        } else {
                            showMessage(resultBundle.getString("MessageText"));
                        }
                        // The load dialog is removed after every GetOrder reply, whether or not it
                        // succeeded.
                        removeDialog(loadDialogId);
                    }
                    if (resultBundle.getString("ActionName").equals("UpdateRequest")) {
                        // The update dialog is removed before the arg2 check, so it is cleared for
                        // any reply, but only arg2 of 10 produces a form refresh or a message.
                        removeDialog(updateDialogId);
                        if (msg.arg2 == 10) {
                            try {
                                JSONObject jsonObject = new JSONObject(resultBundle.getString("MessageText"));
                                errText = (String) jsonObject.get("err_txt");
                                result = (String) jsonObject.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (result.equals("done")) {
                                fillOrderDetails(resultBundle.getString("MessageText"));
                            } else {
                                showMessage(errText);
                            }
                        }
                    }

                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_order);

        setTitle(R.string.InfoMessage69);

        sessionStore = new OrderDatabase(this);
        // The stored order gives the id and status sent with GetOrder, and later the id used by
        // UpdateRequest.
        session = sessionStore.loadOrder();

        new ApiTask(FormEditOrder.this, responseHandler).execute(new String[]{"GetOrder",
                session.orderId, session.status});

        // The progress dialog stays up until responseHandler removes it when the GetOrder reply
        // arrives.
        showDialog(loadDialogId);

        FloatingActionButton button = findViewById(R.id.CloseButton);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        ImageView bChangeTypePay = findViewById(R.id.ChangeTypePay);
        bChangeTypePay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(typePayDialogId);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        ProgressDialog dialog = null;

        if (id == loadDialogId) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.InfoMessage68));
        }

        if (id == updateDialogId) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.InfoMessage75));
        }

        if (id == typePayDialogId) {

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(R.string.MainMenuTypePay);

            LayoutInflater factory = getLayoutInflater();
            final View dialogView = factory.inflate(R.layout.list_type_pays,
                    (ViewGroup) findViewById(R.id.listView_type_pay));

            ListView listView = dialogView.findViewById(R.id.listView_type_pay);

            adb.setView(dialogView);

            // Options come only from the tariff whose uuid matches the stored order's tariffUuid.
            // Each pay type gives one option, except card, which gives one option per saved card.
            payOptions.clear();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormEditOrder.this);
            // The bonus balance shown on the points option; it is "0" when nothing is stored.
            String bonus = prefs.getString("bonus", "0");

            cards.clear();
            OrderDatabase db = new OrderDatabase(FormEditOrder.this);
            // currentOrder is set here, and onPrepareDialog relies on it.
            currentOrder = db.loadOrder();

            //Список карт
            db.loadClientCards(cards);

            Log.d("iTaxi", "UUID=>" + currentOrder.orderId + " trf:" + currentOrder.tariffUuid);

            // Only the tariff whose uuid equals the order's tariffUuid adds options; when no
            // tariff matches, the list stays empty.
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {

                if (((TMainClassApp) getApplication()).tariffs.get(i).uuid.equals(currentOrder.tariffUuid)) {

                    for (int j = 0; j < ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.size(); j++) {

                        PayOption payOption = new PayOption();
                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).name;
                        payOption.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).sysName;
                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).id;

                        // Card example: with saved cards A, B and C, the first option is A, the
                        // loop adds B and C, C is removed, and the final add puts C back, giving
                        // exactly one option per card in stored order. With no cards, a single
                        // option carries the add-card caption.
                        if (payOption.sysName.equals("card")) {
                            if (cards.size() == 0) {
                                payOption.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                // Card captions read as info followed by the type in brackets.
                                payOption.caption = cards.get(0).info + " ["
                                        + cards.get(0).type + "]";
                                payOption.cardId = cards.get(0).uuid;
                                if (cards.size() > 1) {
                                    payOptions.add(payOption);
                                    Log.e("iTaxi", "ItemClientCardList.size():"
                                            + cards.size());
                                    for (int m = 1; m < cards.size(); m++) {

                                        payOption = new PayOption();
                                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).name;
                                        payOption.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).sysName;
                                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).id;
                                        payOption.caption = cards.get(m).info + " ["
                                                + cards.get(m).type + "]";
                                        payOption.cardId = cards.get(m).uuid;
                                        payOptions.add(payOption);

                                        Log.e("iTaxi", "ADD:" + cards.get(m).info);
                                    }
                                    // the last card's option is added again below
                                    payOptions.remove(payOptions.size() - 1);

                                }
                            }
                        }
                        if (payOption.sysName.equals("points")) {
                            // For example, bonus 120 and name Points give the caption "120
                            // Points".
                            payOption.caption = bonus + " " + payOption.name;
                        }
                        payOptions.add(payOption);
                    }
                }
            }

            payAdapter = new PayTypeAdapter(FormEditOrder.this, payOptions);
            listView.setAdapter(payAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // The picker is removed so the next showDialog builds it again. The chosen
                    // option's sysName and cardId then go out in an UpdateRequest for the stored
                    // order, and responseHandler handles the reply.
                    removeDialog(typePayDialogId);

                    FormEditOrder.this.showDialog(updateDialogId);
                    new ApiTask(FormEditOrder.this, responseHandler).
                            execute(new String[]{"UpdateRequest", "type_pay", session.orderId, payOptions.get(position).sysName, payOptions.get(position).cardId, ""});

                    FormEditOrder.this.showDialog(updateDialogId);

                    Log.d("iTaxi", "position:" + payOptions.get(position).name);
                }
            });

            adb.setNegativeButton(getString(R.string.LabelButton7),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removing the dialog as well as cancelling it makes the next show
                            // call onCreateDialog again and reload currentOrder.
                            dialog.cancel();
                            removeDialog(typePayDialogId);
                        }
                    });

            return adb.create();

        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen; the item is still passed on to the superclass afterwards.
        if (id == android.R.id.home) {
            finish();
        }

        if (id == R.id.AddCreditCard)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a dialog is shown, after onCreateDialog for a new one. For the picker it
     * rebuilds the options from fresh card and bonus data, but keeps the currentOrder loaded in
     * onCreateDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog);

        // The options are rebuilt with the same rules as in onCreateDialog, so the card example
        // given there applies here too.
        if (id == typePayDialogId) {

            payOptions.clear();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormEditOrder.this);
            String bonus = prefs.getString("bonus", "0");

            cards.clear();
            //Список карт
            OrderDatabase db = new OrderDatabase(FormEditOrder.this);
            db.loadClientCards(cards);

            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {

                // currentOrder is not reloaded here, so the tariff match uses the order read when
                // the dialog was last created.
                if (((TMainClassApp) getApplication()).tariffs.get(i).uuid.equals(currentOrder.tariffUuid)) {

                    for (int j = 0; j < ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.size(); j++) {

                        PayOption payOption = new PayOption();
                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).name;
                        payOption.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).sysName;
                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).id;

                        if (payOption.sysName.equals("card")) {
                            if (cards.size() == 0) {
                                payOption.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                payOption.caption = cards.get(0).info + " ["
                                        + cards.get(0).type + "]";
                                payOption.cardId = cards.get(0).uuid;
                                if (cards.size() > 1) {
                                    payOptions.add(payOption);
                                    Log.e("iTaxi", "ItemClientCardList.size():"
                                            + cards.size());
                                    for (int m = 1; m < cards.size(); m++) {

                                        payOption = new PayOption();
                                        payOption.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).name;
                                        payOption.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).sysName;
                                        payOption.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(j).id;
                                        payOption.caption = cards.get(m).info + " ["
                                                + cards.get(m).type + "]";
                                        payOption.cardId = cards.get(m).uuid;
                                        payOptions.add(payOption);

                                        Log.e("iTaxi", "ADD:" + cards.get(m).info);
                                    }
                                    // the last card's option is added again below
                                    payOptions.remove(payOptions.size() - 1);

                                }
                            }
                        }
                        if (payOption.sysName.equals("points")) {
                            payOption.caption = bonus + " " + payOption.name;
                        }
                        payOptions.add(payOption);
                    }
                }
            }
            // The adapter was created over payOptions in onCreateDialog, which runs before the
            // first prepare, so it exists here and is told that the list changed.
            payAdapter.notifyDataSetChanged();

        }
    }

}
