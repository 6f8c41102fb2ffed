/*
 * Runs the taxi booking screen. It keeps the current Order in the order field, edits it through
 * numbered dialogs and an OrderMenuFragment list, and sends it to the server through ApiTask.
 * Replies come back as Messages to the handler field and are routed by the ActionName string they
 * carry. They drive the next step: asking for a phone and PIN when the client is unknown,
 * resubmitting once the PIN is accepted, and opening CarGoesToPassenger once an order is placed. A
 * location service bound in onResume reports positions, connection state and nearest-street
 * lookups to LocationHandler, which can fill an empty pickup address and move a past pickup time
 * forward. Login state, tariff XML and profile values are shared through the default
 * SharedPreferences, and a language change there restarts the activity when the settings screen
 * returns.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.madiv.salam.taxi.R;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Holds the layout most recently inflated by onCreateDialog for the date, phone, PIN, login,
     * GPS or passenger dialog. It is overwritten each time one of those is built, so it refers
     * only to the latest one.
     */
    public LinearLayout dialogLayout;
    /**
     * dayPicker, hourPicker and minutePicker are captured when the date-time dialog is created.
     * setPickersFromDate writes to them, so that dialog must have been built before it runs.
     */
    private NumberPicker dayPicker;
    public Order order = null;
    /**
     * Set to the PIN field when the PIN dialog is built. Handler messages with arg1 equal to 4
     * copy their MessageText into it. It stays null until the PIN dialog has been created once,
     * and such messages are ignored until then.
     */
    EditText pinInput = null;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism. The activity builds a dialog once
     * per id and reuses it on later showDialog calls until removeDialog drops it. That is why many
     * listeners call removeDialog, so the next show builds the dialog again from current data.
     */
    final int dialogDateTime = 1;
    final int dialogPhone = 2;
    final int dialogPin = 3;
    final int dialogAuth = 4;
    final int dialogProgress = 5;
    final int dialogExitConfirm = 6;
    final int dialogExitProgress = 7;
    final int dialogGps = 8;
    /**
     * dialogTypePay, dialogPassengers and dialogMessage are public and not final, unlike the ids
     * above, so they can be read and changed from outside. Their values must stay distinct from
     * ids 1 to 8, or onCreateDialog would take the wrong branch.
     */
    public int dialogTypePay = 9;
    public int dialogPassengers = 10;
    public int dialogMessage = 11;
    public Boolean busy = false;
    /**
     * lastBackPressTime and lastFragmentSwitchTime are static, so they keep their values for the
     * life of the process, across activity restarts. They hold System.currentTimeMillis readings
     * used by onBackPressed's 2000 ms and 400 ms windows.
     */
    private static long lastBackPressTime = 0;
    private static long lastFragmentSwitchTime = 0;
    /**
     * Set by prefsListener when the lang key changes and consumed in onActivityResult for request
     * code 1000. Because it is static, a new activity instance also sees it, until the restart
     * clears it.
     */
    static Boolean restartPending = false;


    //Обработчик на получение ответов от АПИ
    private final Handler handler = new Handler() {
        // Created with the no-argument Handler constructor while field initializers run, so it
        // handles messages on the activity's main thread and can touch views directly. Messages
        // with arg1 equal to 3 carry an ActionName and a MessageText in their data and are routed
        // by ActionName. arg1 equal to 4 fills the PIN field, and arg1 equal to 5 asks for a new
        // price estimate.
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.arg1 == 3) {
                    String Err_Text = "";
                    String Result = "";

                    // Every branch below reads ActionName and MessageText from this bundle. A null
                    // ActionName makes the equals calls throw, and that exception reaches the
                    // outer catch, which shows a Toast.
                    Bundle data = msg.getData();
                    if (data == null) return;

                    if (data.getString("ActionName").equals("AddNewOrder")) {
                        // In each reply branch, arg2 equal to 10 selects parsing MessageText as a
                        // JSON object. For AddNewOrder, any other arg2 value shows MessageText
                        // unchanged in a snackbar.
                        if (msg.arg2 == 10) {
                            try {
                                // Fields are read in a fixed order, so a missing err_txt or uuid
                                // stops the reads at that key. Result and Err_Text then keep
                                // whatever was read before the exception, starting from empty
                                // strings, so an unreadable reply matches none of the result
                                // checks below.
                                JSONObject jObject = new JSONObject(data.getString("MessageText"));
                                Result = (String) jObject.get("result");
                                Err_Text = (String) jObject.get("err_txt");
                                order.orderId = (String) jObject.get("uuid");
                                Log.e("iTaxi", "UUID:" + order.orderId);
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // On done, the order is saved through OrderDatabase and
                            // CarGoesToPassenger opens with request code 5. The order field is
                            // then replaced by a fresh Order and the menu refreshed, so the form
                            // behind the tracking screen starts blank.
                            if (Result.equals("done")) {
                                OrderDatabase sh = new OrderDatabase(MainActivity.this);
                                sh.deleteOrder("");
                                sh.saveOrder(order);
                                Intent newActivity = new Intent(MainActivity.this, CarGoesToPassenger.class);
                                startActivityForResult(newActivity, 5);
                                order = new Order(MainActivity.this);
                                ((OrderMenuFragment) orderFragment).refreshItems();
                            }
                            // err_client_not_find starts phone activation. The phone dialog sends
                            // ActivateClientPhone, its reply opens the PIN dialog, and an accepted
                            // PIN in the ActivateClientPIN branch calls submitNewOrder, which
                            // sends this same order again.
                            if (Result.equals("err_client_not_find")) {
                                showDialog(dialogPhone);
                                showSnackbar(Err_Text);
                            }
                            if (Result.equals("err_param")) {
                                showSnackbar(Err_Text);
                            }
                            // show_msg_dialog puts err_txt into the generic message dialog with an
                            // empty Label, which onCreateDialog turns into no title.
                            if (Result.equals("show_msg_dialog")) {
                                Bundle args = new Bundle();
                                args.putString("Label", "");
                                args.putString("Caption", Err_Text);
                                showDialog(dialogMessage, args);
                            }
                        } else {
                            showSnackbar(data.getString("MessageText"));
                        }
                        // The close button is re-enabled after every AddNewOrder reply, whether
                        // the order was placed, rejected or the request failed.
                        FloatingActionButton closeButton = (FloatingActionButton) findViewById(R.id.CloseButton);
                        closeButton.setEnabled(true);
                    }

                    if (data.getString("ActionName").equals("CancelOrder")) {
                        // A CancelOrder reply with arg2 equal to 10 discards the current order by
                        // replacing it with a fresh Order. It then shows err_txt, or an empty
                        // snackbar if the JSON could not be read.
                        if (msg.arg2 == 10) {
                            order = new Order(MainActivity.this);
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Err_Text = (String) jObject.get("err_txt");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            showSnackbar(Err_Text);
                        }
                    }
                    if (data.getString("ActionName").equals("GetEquip")) {
                        if (msg.arg2 == 10) {

                        }
                    }
                    //Расчет парвоильности заказа
                    if (data.getString("ActionName").equals("PreCalcOrder")) {
                        // A PreCalcOrder reply fills the last row of the order menu. In the
                        // PreCalcOrderInfo string, @money, @time and @dist are replaced by the
                        // reply's money_o, time and dist. For example, a template "@money / @time
                        // / @dist" with 350, 12 and 4.1 becomes "350 / 12 / 4.1".
                        if (msg.arg2 == 10) {
                            JSONObject jObject = null;
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Result = (String) jObject.get("result");
                                Err_Text = (String) jObject.get("err_txt");
                                // The estimate reply also overwrites order.orderId with its uuid.
                                // Later GetMyInfoN1 requests send that id, and the order_uuid
                                // check in the GetMyInfoN1 branch then sees a non-empty orderId.
                                order.orderId = (String) jObject.get("uuid");
                                Log.e("iTaxi", "UUID:" + order.orderId);
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (Result.equals("done")) {
                                TextView infoOrder = (TextView) findViewById(R.id.StatusInfoOrder);
                                String PreCalcOrderInfo=getString(R.string.PreCalcOrderInfo);
                                try {
                                    PreCalcOrderInfo=PreCalcOrderInfo.replace("@money", (String) jObject.get("money_o"));
                                    PreCalcOrderInfo=PreCalcOrderInfo.replace("@time", (String) jObject.get("time"));
                                    PreCalcOrderInfo=PreCalcOrderInfo.replace("@dist", (String) jObject.get("dist"));
                                    // Passing false clears the loading flag that sendOrderRequest
                                    // set when the estimate was requested.
                                    updatePreCalcInfo(PreCalcOrderInfo,false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (Result.equals("err_client_not_find")) {
                                showSnackbar(Err_Text);
                            }
                            if (Result.equals("err_param")) {
                                showSnackbar(Err_Text);
                            }
                        }
                    }
                    //Запрос клиенту информации по организации
                    if (data.getString("ActionName").equals("GetMyInfo")) {
                        // The profile reply is stored through the static saveMyInfo, which takes
                        // any Context and so does not depend on this activity.
                        if (msg.arg2 == 10) saveMyInfo(MainActivity.this, data.getString("MessageText"));
                    }
                    if (data.getString("ActionName").equals("GetMyInfoN1")) {
                        if (msg.arg2 == 10) {
                            // GetMyInfoN1 replies are XML, not JSON. The raw text is stored under
                            // tariff_xml before loadTariffXml and order.loadDefaults run, and
                            // buildDrawerItems later searches the same stored text for card
                            // payment.
                            savePreference("tariff_xml", data.getString("MessageText"));
                            //Загрузираем данные по тарифам
                            TMainClassApp mApp = (TMainClassApp)getApplication();
                            mApp.loadTariffXml();
                            order.loadDefaults();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(data.getString("MessageText")));
                            DocumentBuilder db;
                            Document doc = null;
                            try {
                                // A parser setup, syntax or read error returns from handleMessage
                                // here, so the drawer header and order menu are not refreshed for
                                // that reply.
                                db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                doc = db.parse(is);
                            } catch (ParserConfigurationException e) {
                                e.printStackTrace();
                                return;
                            } catch (SAXException e) {
                                e.printStackTrace();
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return;
                            }
                            //Обрабатываем данные
                            Node nodeXML;
                            // Only direct children of the root element are examined. An order_uuid
                            // child with text, while the local order has no id yet, triggers a
                            // GetOrder request so the order known to the server is restored on
                            // this device.
                            NodeList els = doc.getDocumentElement().getChildNodes();
                            for (int i = 0; i < els.getLength(); i++) {
                                nodeXML = els.item(i);
                                if (nodeXML.getNodeName().equals("order_uuid")) {
                                    Log.e("iTaxi","order_uuid=>"+nodeXML.getTextContent()+" Order.UUID_ID=>"+order.orderId);
                                    if (order.orderId.equals("") && !nodeXML.getTextContent().equals("")) {
                                        Log.e("iTaxi","ДЕАЛЕМ ЗАПРОС");
                                        //Если в заказе нул, то сначало его получаем
                                        ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                                        // The GetOrder reply comes back to this same handler, and
                                        // its branch reopens the tracking screen.
                                        apiTask.execute("GetOrder", nodeXML.getTextContent(), "");
                                    }
                                }
                            }
                            // The two refreshes are wrapped separately, so a failure in one does
                            // not stop the other. On the start-map screen orderFragment is still
                            // null, and the second refresh only logs.
                            try {
                                refreshDrawerHeader();
                            } catch (Exception e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            try {
                                ((OrderMenuFragment) orderFragment).refreshItems();
                            } catch (Exception e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                        }
                    }

                    if (data.getString("ActionName").equals("GetOrder")) {
                        if (msg.arg2 == 10) {
                            Log.e("iTaxi","Получили инфу по заказу");
                            // The GetOrder branch copies the server's order into the order field,
                            // saves it and opens CarGoesToPassenger with request code 5.
                            // deleteOrder("") runs before parsing, so the stored order is cleared
                            // even when the result is not done or a field is missing.
                            OrderDatabase sh = new OrderDatabase(MainActivity.this);
                            sh.deleteOrder("");
                            JSONObject jObject;
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Result = (String) jObject.get("result");
                                if (Result.equals("done")) {
                                    order.orderId = (String) jObject.get("uuid");
                                    // uuid and orderId receive the same value. sendOrderRequest
                                    // sends uuid, while GetMyInfoN1 requests send orderId.
                                    order.uuid = order.orderId;
                                    order.sourceFullName = (String) jObject.get("Source_FullName");
                                    order.sourceStreet = (String) jObject.get("Source_ThoroughfareName");
                                    order.sourceHouse = (String) jObject.get("Source_PremiseNumber");
                                    order.sourcePorch = (String) jObject.get("Source_PorchNumber");
                                    order.sourceComment = (String) jObject.get("Source_Comment");
                                    // Coordinates arrive as strings and are parsed with
                                    // Float.parseFloat. A non-numeric value throws
                                    // NumberFormatException, which this JSONException catch does
                                    // not handle, so it reaches the outer Toast and leaves the
                                    // order partly filled and unsaved.
                                    order.sourceLon = Float.parseFloat((String) jObject.get("lon_start"));
                                    order.sourceLat = Float.parseFloat((String) jObject.get("lat_start"));
                                    order.destFullName = (String) jObject.get("Destinations_FullName");
                                    order.destStreet = (String) jObject.get("Destinations_ThoroughfareName");
                                    order.destHouse = (String) jObject.get("Destinations_PremiseNumber");
                                    order.destPorch = (String) jObject.get("Destinations_PorchNumber");
                                    order.destComment = (String) jObject.get("Destinations_Comment");
                                    order.destLon = Float.parseFloat((String) jObject.get("lon_stop"));
                                    order.destLat = Float.parseFloat((String) jObject.get("lat_stop"));
                                    order.tariffUuid = (String) jObject.get("tariff");
                                    order.paymentMethod = (String) jObject.get("type_pay");
                                    order.phoneDial=(String) jObject.get("phone_dial");
                                sh.saveOrder(order);
                                Intent newActivity = new Intent(MainActivity.this, CarGoesToPassenger.class);
                                startActivityForResult(newActivity, 5);
                            }
                            } catch (JSONException e) {
                                Log.e("iTaxi", "JSON :" + e.getMessage());
                            }
                        }
                    }
                    //Запрос пина
                    if (data.getString("ActionName").equals("ActivateClientPhone")) {
                        // On done, the temporary UUID_Tmp is stored, an SMS receiver bound to this
                        // handler is registered, and the PIN dialog is shown. Any other result
                        // reopens the phone dialog, and err_txt is shown either way.
                        if (msg.arg2 == 10) {
                            JSONObject jObject;
                            String UUIDTmp = "";
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Err_Text = (String) jObject.get("err_txt");
                                Result = (String) jObject.get("result");
                                UUIDTmp = (String) jObject.get("UUID_Tmp");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (Result.equals("done")) {
                                savePreference("UUID_Tmp", UUIDTmp);
                                registerSmsReceiver();
                                showDialog(dialogPin);
                            } else {
                                showDialog(dialogPhone);
                            }
                            showSnackbar(Err_Text);
                        }
                    }
                    //выход из авторизации
                    if (data.getString("ActionName").equals("ExitAuth")) {
                        // The exit progress dialog is removed before anything else, so it closes
                        // even when the request failed.
                        removeDialog(dialogExitProgress);
                        if (msg.arg2 == 10) {
                            JSONObject jObject = null;
                            String fio = "";
                            String org = "";
                            String uuid = "";
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Err_Text = (String) jObject.get("err_txt");
                                Result = (String) jObject.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // On done, the profile keys are overwritten with the fio, org_name and
                            // uuid_org the reply carries, the tariff choice is cleared, and
                            // tariffs are requested again. checkAuthState then shows the login or
                            // phone dialog if the configuration requires one and the stored ids
                            // are now empty.
                            if (Result.equals("done")) {
                                try {
                                    fio = (String) jObject.get("fio");
                                    org = (String) jObject.get("org_name");
                                    uuid = (String) jObject.get("uuid_org");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                savePreference("fio", fio);
                                savePreference("org_name", org);
                                savePreference("uuid_org", uuid);
                                showSnackbar(Err_Text);
                                order.tariffUuid = "";
                                //Запрашиваем тарифы
                                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                                apiTask.execute("GetMyInfoN1", order.orderId , order.myInfoParam);
                                checkAuthState();
                            } else if (Result.equals("err")) {
                                showSnackbar(Err_Text);
                                checkAuthState();
                            } else {
                                checkAuthState();
                                showSnackbar(Err_Text);
                            }
                        } else {
                            showSnackbar(data.getString("MessageText"));
                        }
                    }

                    //авторизация
                    if (data.getString("ActionName").equals("AuthOrgClient")) {
                        // The login progress dialog shown by authListener is removed first,
                        // whatever the outcome.
                        removeDialog(dialogProgress);
                        if (msg.arg2 == 10) {
                            JSONObject jObject = null;
                            String fio = "";
                            String org = "";
                            String uuid = "";
                            String uuid_org = "";
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Err_Text = (String) jObject.get("err_txt");
                                Result = (String) jObject.get("result");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            // On done, the organisation keys are stored, the client uuid goes
                            // under UUID_Client, tariffs for this client are requested, and
                            // RegistrationIntentService is started when Google Play services are
                            // available. err reopens the login dialog so the user can try again.
                            if (Result.equals("done")) {
                                try {
                                    fio = (String) jObject.get("fio");
                                    org = (String) jObject.get("org_name");
                                    uuid_org = (String) jObject.get("uuid_org");
                                    uuid = (String) jObject.get("uuid");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                savePreference("fio", fio);
                                savePreference("org_name", org);
                                savePreference("uuid_org", uuid_org);
                                savePreference("UUID_Client", uuid);
                                showSnackbar(Err_Text);
                                order.tariffUuid = "";
                                //Запрашиваем тарифы
                                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                                apiTask.execute("GetMyInfoN1", order.orderId , order.myInfoParam);
                                //Регистрируемся
                                if (checkPlayServices()) {
                                    Log.d("iTaxi", "Start IntentService to register this application with GCM.");
                                    // Start IntentService to register this application with GCM.
                                    Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                                    startService(intent);
                                }
                            } else if (Result.equals("err")) {
                                showDialog(dialogAuth);
                                showSnackbar(Err_Text);
                            } else {
                                showSnackbar(Err_Text);
                            }
                        } else {
                            showSnackbar(data.getString("MessageText"));
                        }
                    }
                    //хранение тарифов
                    if (data.getString("ActionName").equals("GetTarrifsInfo")) {
                        // Stores the tariff description text unchanged under TarrifInfo.
                        if (msg.arg2 == 10) {
                            String TarrifInfo = data.getString("MessageText");
                            savePreference("TarrifInfo", TarrifInfo);
                        }
                    }
                    //Ответ на проверку пин кода
                    if (data.getString("ActionName").equals("ActivateClientPIN")) {
                        // An accepted PIN stores UUID_Client and immediately submits the current
                        // order, completing the path that AddNewOrder's err_client_not_find
                        // started. err_pin reopens the PIN dialog, and err_txt is shown in every
                        // case.
                        if (msg.arg2 == 10) {
                            JSONObject jObject;
                            String UUIDClient = "";
                            try {
                                jObject = new JSONObject(data.getString("MessageText"));
                                Err_Text = (String) jObject.get("err_txt");
                                Result = (String) jObject.get("result");
                                UUIDClient = (String) jObject.get("uuid");
                            } catch (JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }
                            if (Result.equals("done")) {
                                savePreference("UUID_Client", UUIDClient);
                                submitNewOrder();
                                if (checkPlayServices()) {
                                    Log.d("iTaxi", "Start IntentService to register this application with GCM.");
                                    // Start IntentService to register this application with GCM.
                                    Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                                    startService(intent);
                                }
                            }
                            if (Result.equals("err_pin")) {
                                showDialog(dialogPin);
                            }
                            showSnackbar(Err_Text);
                        } else {
                            showSnackbar(data.getString("MessageText"));
                        }
                    }
                }
                // SmsReceiver is constructed with this handler in registerSmsReceiver. The text
                // these messages carry is put into the PIN field when that dialog exists. Errors
                // here are swallowed.
                if(msg.arg1==4) {
                    try {
                        Bundle data = msg.getData();
                        String pin=data.getString("MessageText");
                        if(pinInput!=null) pinInput.setText(pin);
                    } catch (Exception e) {
                    }
                }
                // These messages carry no data; each one only triggers a fresh price estimate.
                if(msg.arg1==5) {
                    recalcOrderPrice();
                }
            } catch (Exception e) {
                // Any exception from the branches above, such as a ClassCastException from a
                // non-string JSON value or a NullPointerException from a missing view, ends here
                // and is shown to the user as a long Toast.
                Toast toast = Toast.makeText(MainActivity.this, "Ошибка " + e.getMessage(), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    /** Разбор ответа FindNearStreet: адрес дома (первый, самый точный street_address) или null. */
    AddressData nearStreetAddress(String JSONData) {
        // element doubles as the loop's exit flag: the loop stops at the first result accepted
        // below. Inside it, each address component is matched on the text of its types value.
        // street_number gives home, route gives street, and locality and country fill the place
        // names, with long_name used for the country and short_name for the rest.
        AddressData element = null;
        try {
            JSONArray aResults = new JSONObject(JSONData).getJSONArray("results");
            for (int r = 0; r < aResults.length() && element == null; r++) {
                JSONObject jObject = aResults.getJSONObject(r);
                //Берем только адреса домов
                if (jObject.getString("types").indexOf("street_address") > 0) {
                    element = new AddressData();
                    JSONArray aResult = jObject.getJSONArray("address_components");
                    for (int a = 0; a < aResult.length(); a++) {
                        JSONObject jObjectA = aResult.getJSONObject(a);
                        if (jObjectA.getString("types").indexOf("street_number") > 0) {
                            element.home = jObjectA.getString("short_name");
                        }
                        if (jObjectA.getString("types").indexOf("route") > 0) {
                            element.street = jObjectA.getString("short_name");
                        }
                        if (jObjectA.getString("types").indexOf("locality") > 0) {
                            element.locality = jObjectA.getString("short_name");
                        }
                        if (jObjectA.getString("types").indexOf("country") > 0) {
                            element.countryName = jObjectA.getString("long_name");
                        }
                    }
                    // The result's geometry location supplies lat and lng as strings, which
                    // setPickup later parses as floats.
                    JSONObject jLocation = jObject.getJSONObject("geometry").getJSONObject("location");
                    element.lat = jLocation.getString("lat");
                    element.lon = jLocation.getString("lng");
                    // Non-empty country and locality names are also kept in preferences as
                    // CountryName and LocalityName, as a side effect of parsing.
                    if(!element.countryName.equals("")) savePreference("CountryName", element.countryName);
                    if(!element.locality.equals("")) savePreference("LocalityName", element.locality);
                }
            }
        } catch (JSONException e) {
            Log.d("iTaxi", "Ошибка " + e.getMessage());
            Log.e("iTaxi", JSONData);
        }
        return element;
    }

    /** Адрес становится адресом подачи. */
    void setPickup(AddressData element) {
        // Copies a looked-up address into the pickup fields. Porch and comment are cleared rather
        // than kept from the previous pickup. lat and lon must be numeric text, or
        // Float.parseFloat throws before the comment is cleared.
        order.sourceCountry = element.countryName;
        order.sourceLocality = element.locality;
        order.sourceStreet = element.street;
        order.sourceHouse = element.home;
        order.sourcePorch = "";
        order.sourceLat = Float.parseFloat(element.lat);
        order.sourceLon = Float.parseFloat(element.lon);
        order.sourceComment = "";
    }

    /** Stores the GetMyInfo reply under the keys FormMyProfile.fillProfile reads. */
    static void saveMyInfo(Context context, String messageText) {
        // Values are read in a fixed order. If a key is missing, the JSONException stops the reads
        // there, later values stay empty, and all seven keys are still written. For example, a
        // reply without email stores uuid_org, org_name, client_name and client_lastname, and
        // writes empty strings for email, client_phone and client_comment.
        String UUID_ORG = "";
        String OrgName = "";
        String ClientName = "";
        String ClientLastName = "";
        String ClientEmail = "";
        String ClientPhone = "";
        String ClientComment = "";
        JSONObject jObject;
        try {
            jObject = new JSONObject(messageText);
            UUID_ORG = (String) jObject.get("uuid_org");
            OrgName = (String) jObject.get("org_name");
            ClientName = (String) jObject.get("i");
            ClientLastName = (String) jObject.get("f");
            ClientEmail = (String) jObject.get("email");
            ClientPhone = (String) jObject.get("phone");
            ClientComment = (String) jObject.get("comment");
        } catch (JSONException e) {
            Log.d("iTaxi", "JSON :" + e.getMessage());
        }
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString("uuid_org", UUID_ORG);
        ed.putString("org_name", OrgName);
        ed.putString("client_name", ClientName);
        ed.putString("client_lastname", ClientLastName);
        ed.putString("email", ClientEmail);
        ed.putString("client_phone", ClientPhone);
        ed.putString("client_comment", ClientComment);
        // commit writes synchronously, so the values are in place as soon as this returns.
        ed.commit();
    }

    /**
     * Stores one string with commit, which writes synchronously. A value saved here can be read
     * back at once, for example by refreshDrawerHeader later in the same handler pass.
     */
    private void savePreference(String Key, String Value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(Key, Value);
        ed.commit();
    }

    /*Сервис геолокации*/
    Messenger serviceMessenger = null;
    /*Обрабатываем ответ геолокации*/
    private class LocationHandler extends Handler {
        /**
         * Handles messages sent to replyMessenger by the location service and by NearStreetTask.
         * Position and address messages are acted on only when AppConfig.showStartMap is 0; in
         * mode 1 the start screen is StreetFindFragment. UpdateInternetStatus is handled in both
         * modes.
         */
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            try {
            if (msg.arg1 == 3) {
                if(AppConfig.showStartMap==0) {
                    if (data.getString("ActionName").equals("ScanLocationMsg")) {
                        Log.d("iTaxi", "Сервис=>" + data.getString("Type") + " " + data.getString("Altitude") + " " + data.getString("Latitude") + " " + data.getString("Longtitude") + " " + data.getString("Precision"));

                        // ip positions are kept apart as ip_lat and ip_lon and are not used here
                        // for a street lookup. Other fixes go to last_lat and last_lon.
                        if (data.getString("Type").equals("ip")) {
                            //сохраняем координаты
                            savePreference("ip_lat", data.getString("Latitude"));
                            savePreference("ip_lon", data.getString("Longtitude"));
                        } else {
                            savePreference("last_lat", data.getString("Latitude"));
                            savePreference("last_lon", data.getString("Longtitude"));

                            // A nearest-street lookup starts only while the pickup street is
                            // empty, so an address already chosen is not overwritten. Each fix
                            // that arrives while the street is still empty starts another lookup.
                            if(order.sourceStreet.equals("")) {
                                NearStreetTask nearStreetTask = new NearStreetTask(MainActivity.this, replyMessenger);
                                nearStreetTask.execute("FindNearStreet", data.getString("Latitude"), data.getString("Longtitude"));
                            }
                        }
                    }
                    if (data.getString("ActionName").equals("FindNearStreet")) {
                        Log.d("iTaxi", "Пришел ответ по ближайшим объектам");
                        AddressData element = nearStreetAddress(data.getString("MessageText"));
                        // The empty-street check is repeated because the street may have been
                        // filled between the request and this reply. A reply with no
                        // street_address result changes nothing.
                        if (element != null && order.sourceStreet.equals("")) {
                            setPickup(element);
                            ((OrderMenuFragment) orderFragment).refreshItems();
                            recalcOrderPrice();
                        }
                    }
                }
                if (data.getString("ActionName").equals("UpdateInternetStatus")) {
                    // The status text is written only when the state differs from the last one, so
                    // repeated reports do not rewrite the two status views. The same
                    // StatusInfoOrder view also receives text elsewhere.
                    if (lastInternetState != msg.arg2) {
                        TextView tStatus = null;
                        tStatus = (TextView) findViewById(R.id.StatusInfoOrder);
                        if (tStatus != null)
                            tStatus.setText(Html.fromHtml(data.getString("MessageText")));

                        tStatus = (TextView) findViewById(R.id.street_find_on_map);
                        if (tStatus != null)
                            tStatus.setText(Html.fromHtml(data.getString("MessageText")));
                    }
                    // Whether or not the state changed, a past pickup time is moved to now,
                    // rounded down to five minutes, plus ten. At 14:37 it becomes 14:35 and then
                    // 14:45. At 14:58, setMinutes(65) is applied to 14:55 and Date rolls it over
                    // to 15:05.
                    lastInternetState = msg.arg2;
                    //Проверяем дату время заказа
                    if (order.pickupTime.before(new Date())) {
                        Log.d("iTaxi", " КОРРЕКЦИЯ");
                        order.pickupTime=new Date();
                        order.pickupTime.setMinutes(((order.pickupTime.getMinutes() / 5) * 5));
                        order.pickupTime.setMinutes(order.pickupTime.getMinutes()+10);
                        OrderMenuFragment omf = ((OrderMenuFragment) orderFragment);
                        // Row 2 of the order menu shows the pickup time, with a green fast icon
                        // when nearestTime is set and a green clock icon otherwise.
                        omf.items.get(2).value = formatOrderTime();
                        if (order.nearestTime)
                            omf.items.get(2).icon = R.drawable.fastergreen;
                        else
                            omf.items.get(2).icon = R.drawable.whengreen;
                        omf.adapter.notifyDataSetChanged();
                    }
                }
            }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }
    }

    /*Обработчик для ответов от сервиса*/
    final Messenger replyMessenger = new Messenger(new LocationHandler());
    /**
     * The last arg2 seen in UpdateInternetStatus. Because it starts at 1, a first report of 1 does
     * not update the status views.
     */
    int lastInternetState = 1;

    /**
     * Whenever orderFragment is set, it holds an OrderMenuFragment, and it is cast to one
     * throughout. It stays null on the start-map screen until showOrderFragment creates it.
     */
    Fragment orderFragment = null;
    Fragment secondaryFragment = null;
    Fragment tertiaryFragment = null;
    /*Меню слева*/
    ArrayList<KeyValue> drawerItems = new ArrayList<KeyValue>();
    MainMenuAdapter drawerAdapter = null;
    /*шапка меню*/
    View headerView = null;

    /*Стартовое состояние*/
    final int initialMode = 1;
    /**
     * Set when addHeaderView fails in onCreate. onDrawerItemSelected then uses list positions as
     * drawer item indexes without the one-row header offset.
     */
    Boolean headerMissing = false;
    public Boolean active = true;

    int pendingCount = 0;
    /*Платежные системы*/
    public ArrayList<ClientInfo> creditCards = new ArrayList<>();
    public ClientInfo selectedCard = null;
    /**
     * payOptions is the list behind payAdapter. Both dialog callbacks clear and refill this same
     * instance, so the adapter keeps pointing at the current data.
     */
    public ArrayList<PayOption> payOptions = new ArrayList<>();
    public PayTypeAdapter payAdapter = null;
    //Изменение значений NumberPickerDialog
    NumberPicker.OnValueChangeListener dayChangeListener = new NumberPicker.OnValueChangeListener() {
        // The three picker listeners are empty. The chosen day, hour and minute are read from the
        // pickers only when OK is pressed in dateTimeListener.
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    NumberPicker.OnValueChangeListener hourChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    NumberPicker.OnValueChangeListener minuteChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        }
    };
    //Google map
    GoogleMap map = null;
    /**
     * Holds the StreetFindFragment while the start map is shown. onActivityResult forwards results
     * to it, and showOrderFragment removes it.
     */
    Fragment locationFragment = null;

    /**
     * Stores the map for getMap. If the fragment tagged StartLocation is attached, the map is
     * handed to it for setup. Errors are only logged.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        try {
            Fragment f = getFragmentManager().findFragmentByTag("StartLocation");
            if (f != null)
                ((StreetFindFragment) f).setupMap(map);
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }
    }

    //Изменение даты и времени
    DialogInterface.OnClickListener dateTimeListener = new DialogInterface.OnClickListener() {
        // On OK, the pickup date is rebuilt from today. The day picker gives an offset of 0 to 6
        // days, the hour picker gives the hour, and the minute picker gives an index of
        // five-minute steps. Offset 2, hour 14 and index 7 give two days from now at 14:35:00, and
        // the price is then estimated again. Cancel changes nothing.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == Dialog.BUTTON_POSITIVE) {
                Dialog objDialog = (Dialog) dialog;
                NumberPicker objDayPicker = (NumberPicker) objDialog.getWindow().findViewById(R.id.DayBookingTime);
                //Получаем дату заказа
                Date newDate = new Date();
                newDate.setDate(newDate.getDate() + objDayPicker.getValue());
                newDate.setSeconds(0);
                NumberPicker objHourPicker = (NumberPicker) objDialog.getWindow().findViewById(R.id.HourBookingTime);
                newDate.setHours(objHourPicker.getValue());
                NumberPicker objMinutePicker = (NumberPicker) objDialog.getWindow().findViewById(R.id.MinuteBookingTime);
                newDate.setMinutes(objMinutePicker.getValue() * 5);
                order.pickupTime = newDate;
                // nearestTime comes from the checkbox independently of the chosen time; it only
                // switches row 2's icon here and is sent with the order.
                order.nearestTime = ((CheckBox) objDialog.getWindow().findViewById(R.id.NearestTime)).isChecked();
                OrderMenuFragment omf = ((OrderMenuFragment) orderFragment);
                omf.items.get(2).value = formatOrderTime();
                if (order.nearestTime)
                    omf.items.get(2).icon = R.drawable.fastergreen;
                else
                    omf.items.get(2).icon = R.drawable.whengreen;
                // Row 2 is updated in place and the adapter notified, instead of rebuilding the
                // whole menu list.
                omf.adapter.notifyDataSetChanged();
                recalcOrderPrice();
            }
        }
    };
    DialogInterface.OnClickListener phoneListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On OK, the region prefix and the number are joined into one string, so "+7" and
            // "1234567890" become "+71234567890", and sent with the name as ActivateClientPhone.
            // The PIN dialog opens at once and opens again if the reply is done. Cancel removes
            // the dialog and, when AppConfig.startAutorization is 1, stops the scan service and
            // kills the process.
            if (which == Dialog.BUTTON_POSITIVE) {
                Dialog objDialog = (Dialog) dialog;
                EditText PhoneInput = (EditText) objDialog.getWindow().findViewById(R.id.activate_phone_text);
                EditText NameInput = (EditText) objDialog.getWindow().findViewById(R.id.name_passengers);
                EditText RegionInput = (EditText) objDialog.getWindow().findViewById(R.id.region_phone);
                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                apiTask.execute("ActivateClientPhone", RegionInput.getText().toString() + PhoneInput.getText().toString(), NameInput.getText().toString());
                showDialog(dialogPin);
            } else {
                removeDialog(dialogPhone);
                if(AppConfig.startAutorization==1) {
                    try {
                        stopService(new Intent("ru.madiv.nataxi2.scan"));
                    } catch (Exception e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }
                    //Выход из приложения
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    };
    DialogInterface.OnClickListener pinListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On OK, the typed PIN goes out as ActivateClientPIN, and the reply decides whether
            // the order is submitted or the PIN dialog reopens. Cancel removes the dialog and,
            // with startAutorization 1, goes back to the phone dialog.
            if (which == Dialog.BUTTON_POSITIVE) {
                Dialog objDialog = (Dialog) dialog;
                EditText PINInput = (EditText) objDialog.getWindow().findViewById(R.id.activate_pin_text);

                //Проверяем пин коды

                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                apiTask.execute("ActivateClientPIN", PINInput.getText().toString());
            } else {
                removeDialog(dialogPin);
                if(AppConfig.startAutorization==1) {
                    showDialog(dialogPhone);
                }
            }
        }
    };

    DialogInterface.OnClickListener authListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On OK, the login and password are sent as AuthOrgClient and a progress dialog is
            // shown until the AuthOrgClient reply removes it. Cancel returns to the phone dialog
            // when startAutorization is 1.
            if (which == Dialog.BUTTON_POSITIVE) {
                Dialog objDialog = (Dialog) dialog;
                EditText LoginInput = (EditText) objDialog.getWindow().findViewById(R.id.login_user);
                EditText PassInput = (EditText) objDialog.getWindow().findViewById(R.id.password_user);

                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                apiTask.execute("AuthOrgClient", LoginInput.getText().toString(), PassInput.getText().toString());
                showDialog(dialogProgress);
            } else {
                removeDialog(dialogAuth);
                if(AppConfig.startAutorization==1)
                    showDialog(dialogPhone);
            }
        }
    };

    DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // On OK, sends ExitAuth and shows the exit progress dialog, which the ExitAuth reply
            // removes. On cancel, the confirmation is removed so that it is rebuilt next time.
            if (which == Dialog.BUTTON_POSITIVE) {
                ApiTask apiTask = new ApiTask(MainActivity.this, handler);
                apiTask.execute("ExitAuth");
                showDialog(dialogExitProgress);
            } else {
                removeDialog(dialogExitConfirm);
            }
        }
    };

    /*
   *Часть отвечающая за показ различных диалогов
    */
    @Override
    protected Dialog onCreateDialog(int id, Bundle data) {
        // Builds a dialog the first time showDialog is called for an id, and returns null for any
        // other id. The instance is reused until removeDialog, and onPrepareDialog refreshes its
        // contents before each show. Most branches inflate a layout into dialogLayout and wire its
        // buttons to one of the listener fields above, which read the inputs back through the
        // dialog's window when clicked.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (id == dialogDateTime) {
            builder.setTitle(null);
            // получаем view из layout
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_datetime, null);
            // The pickers are kept in fields because setPickersFromDate sets their values from the
            // order during onPrepareDialog.
            dayPicker = (NumberPicker) dialogLayout.findViewById(R.id.DayBookingTime);
            hourPicker = (NumberPicker) dialogLayout.findViewById(R.id.HourBookingTime);
            minutePicker = (NumberPicker) dialogLayout.findViewById(R.id.MinuteBookingTime);

            TextView caption = (TextView) dialogLayout.findViewById(R.id.time_dialog_caption);
            caption.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            caption.setText(getString(R.string.SelTime));

            TextView caption1 = (TextView) dialogLayout.findViewById(R.id.time_dialog_caption1);
            caption1.setTextColor(getResources().getColor(android.R.color.holo_blue_light));
            caption1.setText(getString(R.string.SelTime1));

            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), dateTimeListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), dateTimeListener);
            dialog = builder.create();
        }
        if (id == dialogPhone) {
            try {
                builder.setTitle(null);
                // получаем view из layout
                dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_phone, null);
                EditText PhoneInput = (EditText) dialogLayout.findViewById(R.id.activate_phone_text);
                EditText RegionInput = (EditText) dialogLayout.findViewById(R.id.region_phone);
                EditText NameInput = (EditText) dialogLayout.findViewById(R.id.name_passengers);
                // PhoneNumberFormattingTextWatcher formats the digits as they are typed, using the
                // default locale's country rules.
                PhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                //Определяем страну
                String country = AppConfig.country;
                // The network country ISO code from TelephonyManager takes precedence over
                // AppConfig.country, and an empty code falls back to it. Only ru, by, tn and az
                // get a dialing prefix; any other country leaves the region field as the layout
                // defines it.
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) country = tm.getNetworkCountryIso();
                if (country.isEmpty()) country = AppConfig.country;
                if (country.equals("ru")) RegionInput.setText("+7");
                if (country.equals("by")) RegionInput.setText("+375");
                if (country.equals("tn")) RegionInput.setText("+216");
                if (country.equals("az")) RegionInput.setText("+994");
                String phoneNumber = "";
                // A null TelephonyManager makes getNetworkCountryIso throw here. The
                // NullPointerException is caught and leaves the number empty.
                try {
                    if (!tm.getNetworkCountryIso().isEmpty())
                        phoneNumber = tm.getLine1Number();
                } catch (NullPointerException e) {
                    Log.e("iTaxi", e.getMessage());
                    phoneNumber = "";
                }
                if (phoneNumber.isEmpty()) phoneNumber = "";
                // A device number longer than five characters has its plus sign removed and its
                // country code cut off by length: three digits for by, tn and az, one for any
                // other country. "+71234567890" becomes "1234567890" next to the "+7" prefix, and
                // focus then moves to the name field.
                if (phoneNumber.length() > 5) {
                    phoneNumber = phoneNumber.replace("+", "");
                    if (country.equals("by") || country.equals("tn") || country.equals("az")) phoneNumber = phoneNumber.substring(3);
                    else phoneNumber = phoneNumber.substring(1);
                    PhoneInput.setText(phoneNumber);
                    NameInput.requestFocus();
                } else PhoneInput.requestFocus();
            } catch (Exception e) {
                Log.e("iTaxi", "Ошибка ID_DialogEnterPhone:" + e.getMessage());
            }

            // Exceptions in the prefill block above are only logged. The builder still gets the
            // layout that was inflated before the failure.
            builder.setView(dialogLayout);
            // With startAutorization 1, the phone dialog cannot be dismissed with back or an
            // outside tap. A neutral button switches to the organisation login dialog instead.
            if(AppConfig.startAutorization==1) {
                builder.setCancelable(false);
                builder.setNeutralButton(getString(R.string.InfoMessage67), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(dialogPhone);
                        showDialog(dialogAuth);
                    }
                });
            }
            // Both buttons share phoneListener, which tells them apart by its which argument.
            builder.setPositiveButton(getString(R.string.LabelButton6), phoneListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), phoneListener);
            dialog = builder.create();
        } else if (id == dialogPin) {
            builder.setTitle(null);
            // получаем view из layout
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_pin, null);
            // The field is kept so that a PIN delivered to the handler can be filled in
            // automatically.
            pinInput = (EditText) dialogLayout.findViewById(R.id.activate_pin_text);


            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), pinListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), pinListener);

            dialog = builder.create();
        } else if (id == dialogAuth) {
            // получаем view из layout
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.form_auth_client, null);
            TextView tView = (TextView) dialogLayout.findViewById(R.id.InfoMessageLogin);

            builder.setView(dialogLayout);
            builder.setPositiveButton(getString(R.string.LabelButton6), authListener);
            // The login dialog is non-cancelable when startAutorization is 1 and also when
            // endpointMode is 1. In endpoint mode 1 it gets no cancel button at all, so OK is its
            // only exit.
            if(AppConfig.startAutorization==1)
                builder.setCancelable(false);

            if(AppConfig.endpointMode==1) {
                builder.setCancelable(false);
            } else {
                builder.setNegativeButton(getString(R.string.LabelButton7), authListener);
            }
            dialog = builder.create();
        } else if ((id == dialogProgress)||(id == dialogExitProgress)) {
            // The login wait and the logout wait share one ProgressDialog branch and differ only
            // in their message.
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            if(id == dialogProgress) progressDialog.setMessage(getString(R.string.InfoMessage21));
            if(id == dialogExitProgress) progressDialog.setMessage(getString(R.string.InfoMessage26));
            dialog = progressDialog;
        } else if (id == dialogExitConfirm){
            builder.setTitle(getString(R.string.InfoMessage24));
            builder.setMessage(getString(R.string.InfoMessage25));
            builder.setPositiveButton(getString(R.string.LabelButton6), exitListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), exitListener);
            dialog = builder.create();
        } else if (id == dialogGps) {
            builder.setTitle(null);
            // получаем view из layout
            dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_activate_gps, null);
            builder.setView(dialogLayout);
            // The GPS dialog cannot be dismissed except through its one button. That button opens
            // the system location settings and then runs the checkAuthState that onCreate skipped
            // while GPS was off.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.InfoMessage37), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    removeDialog(dialogGps);
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                    checkAuthState();
                }
            });
            dialog = builder.create();
        } else if (id == dialogTypePay) {

            // Lists the payment types of the tariff whose uuid equals order.tariffUuid, together
            // with the stored cards from OrderDatabase and the bonus preference, which defaults to
            // "0". When no tariff matches, the list is empty.
            builder.setTitle(R.string.MainMenuTypePay);
            LayoutInflater layoutInflater = getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.list_type_pays, (ViewGroup) findViewById(R.id.listView_type_pay));
            ListView listViewTypePays = (ListView) view.findViewById(R.id.listView_type_pay);
            builder.setView(view);
            String strBonus = PreferenceManager.getDefaultSharedPreferences(this).getString("bonus", "0");
            //дополняем список типов
            payOptions.clear();
            creditCards.clear();
            new OrderDatabase(MainActivity.this).loadClientCards(creditCards);
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) getApplication()).tariffs.get(i).uuid.equals(order.tariffUuid)) {
                    for (int k = 0; k < ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.size(); k++) {
                        //Загружаем варианты платежей
                        PayOption item = new PayOption();
                        item.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).name;
                        item.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).sysName;
                        item.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).id;
                        // A card type expands to one row per stored card, each with its cardId, or
                        // to a single add-card row when no card is stored. With cards A, B and C:
                        // A is added, then B and C, then C is removed and re-added by the common
                        // add below, giving A, B, C. With one card the inner loop is skipped, and
                        // A is added only below.
                        if (item.sysName.equals("card")) {
                            if (creditCards.size()==0) {
                                item.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                item.caption = creditCards.get(0).info+" ["+creditCards.get(0).type+"]";
                                item.cardId = creditCards.get(0).uuid;
                                if (creditCards.size()>1) {
                                    payOptions.add(item);
                                    for(int m=1;m<creditCards.size();m++) {
                                        item = new PayOption();
                                        item.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).name;
                                        item.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).sysName;
                                        item.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).id;
                                        item.caption = creditCards.get(m).info + " [" + creditCards.get(m).type + "]";
                                        item.cardId = creditCards.get(m).uuid;
                                        payOptions.add(item);
                                    }
                                    payOptions.remove(payOptions.size()-1);
                                }
                            }
                        }
                        // The points row shows the stored bonus before the type name, so a bonus
                        // of 120 and the name Bonus give "120 Bonus".
                        if (item.sysName.equals("points"))
                            item.caption = strBonus + " " + item.name;
                        payOptions.add(item);
                    }
                }
            }
            payAdapter = new PayTypeAdapter(this, payOptions);
            listViewTypePays.setAdapter(payAdapter);
            listViewTypePays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a row closes the dialog. A card row with an empty cardId opens the
                    // card list screen and leaves the order unchanged. Any other card row stores
                    // the card's caption and id, and every other type clears the card fields. The
                    // order menu is refreshed in all cases.
                    removeDialog(dialogTypePay);
                    if (payOptions.get(position).sysName.equals("card")) {
                        if (payOptions.get(position).cardId.equals("")) {
                            //Добавляем новую карту
                            Intent newActivity = new Intent(MainActivity.this, FormListCreditCard.class);
                            startActivity(newActivity);
                        } else {
                            order.paymentMethod = payOptions.get(position).sysName;
                            order.payCardLabel = payOptions.get(position).caption;
                            order.payCardId = payOptions.get(position).cardId;
                        }
                    } else {
                        order.paymentMethod = payOptions.get(position).sysName;
                        order.payCardLabel = "";
                        order.payCardId = "";
                    }
                    ((OrderMenuFragment) orderFragment).refreshItems();
                }
            });
            // Cancel removes the dialog, so the list is rebuilt from fresh data next time.
            builder.setNegativeButton(getString(R.string.LabelButton7), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    removeDialog(dialogTypePay);
                }
            });
            dialog = builder.create();
        } else if (id == dialogPassengers) {
            // Asks for another passenger's name and phone, with the same country prefix and
            // device-number prefill as the phone dialog. When passengerMode is 0, the passenger
            // entered earlier replaces that prefill.
            try {


                builder.setTitle(getString(R.string.InfoMessage62));
                // получаем view из layout
                dialogLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.add_order_pers, null);

                EditText PhoneInput = (EditText) dialogLayout.findViewById(R.id.activate_phone_text);
                EditText RegionInput = (EditText) dialogLayout.findViewById(R.id.region_phone);
                EditText NameInput = (EditText) dialogLayout.findViewById(R.id.name_passengers);
                PhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                //Определяем страну
                String country = AppConfig.country;
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) country = tm.getNetworkCountryIso();
                Log.d("iTaxi","PHONE "+country);
                if (country.isEmpty()) country = AppConfig.country;
                if (country.equals("ru")) RegionInput.setText("+7");
                if (country.equals("by")) RegionInput.setText("+375");
                if (country.equals("tn")) RegionInput.setText("+216");
                if (country.equals("az")) RegionInput.setText("+994");
                //Пытаемся получить с телефона
                Log.d("iTaxi","PHONE =>"+RegionInput.getText().toString());
                String phoneNumber = "";
                try {
                    if (!tm.getNetworkCountryIso().isEmpty())
                        phoneNumber = tm.getLine1Number();
                } catch (NullPointerException e) {
                    Log.e("iTaxi", e.getMessage());
                    phoneNumber = "";
                }
                if (phoneNumber.isEmpty()) phoneNumber = "";
                if (phoneNumber.length() > 5) {
                    phoneNumber = phoneNumber.replace("+", "");
                    if (country.equals("by") || country.equals("tn") || country.equals("az")) phoneNumber = phoneNumber.substring(3);
                    else phoneNumber = phoneNumber.substring(1);
                    PhoneInput.setText(phoneNumber);
                    NameInput.requestFocus();
                } else PhoneInput.requestFocus();
                //Подставляем ранее введенного пассажира
                if (order.passengerMode==0) {
                    PhoneInput.setText(order.passengerPhone);
                    RegionInput.setText(order.passengerRegion);
                    NameInput.setText(order.passengerName);
                }
            } catch (Exception e) {
                Log.e("iTaxi", "Ошибка ID_DialogEnterPhone:" + e.getMessage());
            }
            builder.setView(dialogLayout);
            // OK sets mode 0 and stores the three fields. The negative button sets mode 1 and
            // clears them. sendOrderRequest sends the mode, the name, and the region and phone
            // joined into one string.
            builder.setPositiveButton(getString(R.string.LabelButton6), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.passengerMode=0;
                    Dialog objDialog = (Dialog) dialog;
                    EditText NameInput = (EditText) objDialog.getWindow().findViewById(R.id.name_passengers);
                    EditText PhoneInput = (EditText) objDialog.getWindow().findViewById(R.id.activate_phone_text);
                    EditText RegionInput = (EditText) objDialog.getWindow().findViewById(R.id.region_phone);
                    order.passengerName = NameInput.getText().toString();
                    order.passengerPhone = PhoneInput.getText().toString();
                    order.passengerRegion = RegionInput.getText().toString();
                    dialog.cancel();
                    removeDialog(dialogPassengers);
                    ((OrderMenuFragment) orderFragment).refreshItems();
                }
            });
            builder.setNegativeButton(getString(R.string.InfoMessage45), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.passengerMode=1;
                    order.passengerName ="";
                    order.passengerPhone ="";
                    order.passengerRegion ="";
                    dialog.cancel();
                    removeDialog(dialogPassengers);
                    ((OrderMenuFragment) orderFragment).refreshItems();
                }
            });
            dialog = builder.create();
        } else if (id == dialogMessage) {
            Log.e("iTaxi","=>>>>");
            // The title and text come from the Bundle passed to showDialog, so callers must supply
            // Label and Caption; a null Bundle throws here. An empty Label gives no title.
            if(data.getString("Label").equals("")) builder.setTitle(null);
            else builder.setTitle(data.getString("Label"));
            builder.setMessage(data.getString("Caption"));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    removeDialog(dialogMessage);
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Runs before every show of a cached dialog and refreshes what can change after the dialog was
     * built: picker labels and values, the payment list, the passenger fields and the message
     * text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle data) {
        super.onPrepareDialog(id, dialog);
        if (id == dialogDateTime) {
            // Hour labels 00 to 23 map one to one to picker values 0 to 23. Minute labels are
            // five-minute steps, so value v means v times 5 minutes, matching dateTimeListener.
            final String[] valuesHours = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
                    "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"};
            final String[] valuesMinutes = new String[]{"00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};

            NumberPicker objDayPicker = (NumberPicker) dialog.getWindow().findViewById(R.id.DayBookingTime);
            objDayPicker.setMinValue(0);
            objDayPicker.setMaxValue(6);
            // The day picker shows a string resource for offset 0, and the weekday, day and month
            // for offsets 1 to 6, formatted in the default locale. Wrapping is off, so the wheel
            // does not run from the sixth day back to today.
            SimpleDateFormat date_format_ua = new SimpleDateFormat("EE dd MMMM");
            Date newDate = new Date();
            String days[] = new String[7];
            days[0] = getString(R.string.InfoMessage64);
            newDate.setDate(newDate.getDate() + 1);
            days[1] = date_format_ua.format(newDate);
            newDate.setDate(newDate.getDate() + 1);
            days[2] = date_format_ua.format(newDate);
            newDate.setDate(newDate.getDate() + 1);
            days[3] = date_format_ua.format(newDate);
            newDate.setDate(newDate.getDate() + 1);
            days[4] = date_format_ua.format(newDate);
            newDate.setDate(newDate.getDate() + 1);
            days[5] = date_format_ua.format(newDate);
            newDate.setDate(newDate.getDate() + 1);
            days[6] = date_format_ua.format(newDate);
            objDayPicker.setDisplayedValues(days);
            objDayPicker.setOnValueChangedListener(dayChangeListener);
            objDayPicker.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the pickers' inner text fields from being edited, so
            // values change only by scrolling.
            objDayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            NumberPicker objHourPicker = (NumberPicker) dialog.getWindow().findViewById(R.id.HourBookingTime);
            objHourPicker.setMinValue(0);
            objHourPicker.setMaxValue(23);
            objHourPicker.setDisplayedValues(valuesHours);
            objHourPicker.setWrapSelectorWheel(false);
            objHourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            NumberPicker objMinutePicker = (NumberPicker) dialog.getWindow().findViewById(R.id.MinuteBookingTime);
            objMinutePicker.setMinValue(0);
            objMinutePicker.setMaxValue(11);
            objMinutePicker.setDisplayedValues(valuesMinutes);
            objMinutePicker.setWrapSelectorWheel(false);
            objMinutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            ((CheckBox) dialog.getWindow().findViewById(R.id.NearestTime)).setChecked(order.nearestTime);

            // Finally places the pickers on the order's current pickup time.
            setPickersFromDate(order.pickupTime);
        }
        if (id == dialogTypePay) {
            //дополняем список типов
            payOptions.clear();
            // Rebuilds payOptions in place with the same rules as onCreateDialog and notifies
            // payAdapter, so cards added since the dialog was first built appear in the list.
            creditCards.clear();
            new OrderDatabase(MainActivity.this).loadClientCards(creditCards);
            String strBonus = PreferenceManager.getDefaultSharedPreferences(this).getString("bonus", "0");
            for (int i = 0; i < ((TMainClassApp) getApplication()).tariffs.size(); i++) {
                if (((TMainClassApp) getApplication()).tariffs.get(i).uuid.equals(order.tariffUuid)) {
                    for (int k = 0; k < ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.size(); k++) {
                        //Загружаем варианты платежей
                        PayOption item = new PayOption();
                        item.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).name;
                        item.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).sysName;
                        item.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).id;
                        if (item.sysName.equals("card")) {
                            if (creditCards.size()==0) {
                                item.caption = getString(R.string.AddCreditCardButton);
                            } else {
                                item.caption = creditCards.get(0).info+" ["+creditCards.get(0).type+"]";
                                item.cardId = creditCards.get(0).uuid;
                                if (creditCards.size()>1) {
                                    payOptions.add(item);
                                    for(int m=1;m<creditCards.size();m++) {
                                        item = new PayOption();
                                        item.name = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).name;
                                        item.sysName = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).sysName;
                                        item.id = ((TMainClassApp) getApplication()).tariffs.get(i).paymentTypes.get(k).id;
                                        item.caption = creditCards.get(m).info + " [" + creditCards.get(m).type + "]";
                                        item.cardId = creditCards.get(m).uuid;
                                        payOptions.add(item);
                                    }
                                    payOptions.remove(payOptions.size()-1);
                                }
                            }
                        }
                        if (item.sysName.equals("points"))
                            item.caption = strBonus + " " + item.name;
                        payOptions.add(item);
                    }
                }
            }
            payAdapter.notifyDataSetChanged();
        }
        if (id == dialogPassengers) {
            EditText NameInput = (EditText) dialog.getWindow().findViewById(R.id.name_passengers);
            EditText PhoneInput = (EditText) dialog.getWindow().findViewById(R.id.activate_phone_text);
            EditText RegionInput = (EditText) dialog.getWindow().findViewById(R.id.region_phone);
            // Mode 0 refills the saved passenger. Otherwise the fields are cleared and the region
            // prefix is chosen from the country again, without the device-number prefill used at
            // creation.
            if (order.passengerMode==0) {
                PhoneInput.setText(order.passengerPhone);
                RegionInput.setText(order.passengerRegion);
                NameInput.setText(order.passengerName);
            } else {
                PhoneInput.setText("");
                    //Определяем страну
                    String country = AppConfig.country;
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) country = tm.getNetworkCountryIso();
                Log.d("iTaxi","PHONE "+country);
                if (country.isEmpty()) country = AppConfig.country;
                if (country.equals("ru")) RegionInput.setText("+7");
                if (country.equals("by")) RegionInput.setText("+375");
                if (country.equals("tn")) RegionInput.setText("+216");
                if (country.equals("az")) RegionInput.setText("+994");
                NameInput.setText("");
            }
        }
        if (id == dialogMessage) {
            // A reused message dialog is updated only when a bundle is given; with a null bundle
            // it keeps its previous text.
            if(data!=null) {
                ((AlertDialog) dialog).setMessage(data.getString("Caption"));
                ((AlertDialog) dialog).setTitle(data.getString("Label"));
            }
        }
    }

    /**
     * Finds the day offset by stepping a copy of today forward until its weekday equals the
     * pickup's, so the result is always 0 to 6. Today Monday and a Wednesday pickup give 2, and a
     * pickup on the same weekday gives 0 whatever its date. Minutes map to the five-minute index
     * by integer division, so 14:37 selects 14:35.
     */
    private void setPickersFromDate(Date newDate) {
        Date CurrentDate = new Date();
        int d = 0;
        while (CurrentDate.getDay() != newDate.getDay()) {
            CurrentDate.setDate(CurrentDate.getDate() + 1);
            d++;
        }
        dayPicker.setValue(d);
        hourPicker.setValue(newDate.getHours());
        minutePicker.setValue(newDate.getMinutes() / 5);
    }

    /**
     * Sends the whole order for both the estimate (PreCalcOrder) and the booking (AddNewOrder) as
     * positional strings after the action name, so changing their order changes which slot each
     * value fills. For PreCalcOrder, the last menu row first shows "..." with a spinner until the
     * reply replaces it.
     */
    private void sendOrderRequest(String RequestName) {
        if(RequestName.equals("PreCalcOrder")) updatePreCalcInfo("...",true);
        String Requirements = "";
        // Each requirement is followed by a semicolon, so ["a", "b"] becomes "a;b;" and an empty
        // list gives an empty string.
        for (int ip = 0; ip < order.requirements.size(); ip++) {
            Requirements = Requirements + order.requirements.get(ip) + ";";
        }
        //Запрашиваем оценку маршрута
        String strDate = null;
        Log.d("iTaxi", "ADD");
        // The pickup time is formatted in local time with the space replaced by T, giving text of
        // the form yyyy-MM-ddTHH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        strDate = sdf.format(order.pickupTime).replace(" ", "T");
        ApiTask apiTask = new ApiTask(MainActivity.this, handler);
        apiTask.execute(RequestName,
                strDate, order.nearestTime.toString(),
                order.carClassEconom.toString(), order.carClassComfort.toString(), order.carClassBusiness.toString(), Requirements, "Name",
                order.sourceCountry, order.sourceLocality, order.sourceStreet, order.sourceHouse,
                order.sourcePorch, order.sourceLat+"", order.sourceLon+"", order.sourceComment, order.destCountry, order.destLocality,
                order.destStreet, order.destHouse, order.destPorch, order.destLat+"", order.destLon+"", order.uuid,
                order.destComment, order.paymentMethod, order.payCardId, order.passengerMode+"",
                order.passengerName, order.passengerRegion+order.passengerPhone, order.tariffUuid);
    }

    /**
     * Formats the pickup time with weekday, day, month and 24-hour time in the default locale, for
     * row 2 of the order menu.
     */
    private String formatOrderTime() {
        SimpleDateFormat date_format_ua = new SimpleDateFormat("EE dd MMMM HH:mm");
        return date_format_ua.format(order.pickupTime);
    }

    /**
     * Runs two independent checks: with endpointMode 1, an empty uuid_org shows the login dialog;
     * with startAutorization 1, an empty UUID_Client shows the phone dialog. Both can open
     * together. It runs at start when GPS is on, after the GPS dialog, and after logout.
     */
    private void checkAuthState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(AppConfig.endpointMode==1) {

            String uuid_org = prefs.getString("uuid_org", "");
            if (uuid_org.equals("")) {
                showDialog(dialogAuth);
            }
        }
        if(AppConfig.startAutorization==1) {
            String uuid_client = prefs.getString("UUID_Client", "");
            if (uuid_client.equals("")) {
                showDialog(dialogPhone);
            }
        }
    }

    /**
     * Reports whether Google Play services are usable. On failure it logs only when the error
     * cannot be resolved by the user and shows no resolution dialog, so callers just skip starting
     * RegistrationIntentService.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Log.d("iTaxi", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Anchors on the content root view, so it works whichever fragment is shown.
     */
    public void showSnackbar(String MessageText) {
        Snackbar.make(findViewById(android.R.id.content), MessageText, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Writes into the last row of the order menu, the estimate row. Failures, such as a null
     * orderFragment on the start-map screen, are logged and ignored.
     */
    public void updatePreCalcInfo(String strInfo,Boolean showProgress) {
        try {
            OrderMenuFragment omf = ((OrderMenuFragment) orderFragment);
            omf.items.get(omf.items.size()-1).value = strInfo;
            omf.items.get(omf.items.size()-1).title = strInfo;
            omf.items.get(omf.items.size()-1).loading = showProgress;
            omf.adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("iTaxi","Ошибка UpdatePreCalcInfo:"+e.getMessage());
        }
    }

    /**
     * Switches from the start map to the order form. A new OrderMenuFragment replaces the
     * container under the AddNewOrder tag, and the support map fragment and locationFragment are
     * removed. Errors in the transactions are swallowed, and the estimate request after them runs
     * regardless.
     */
    public void showOrderFragment(int mode) {
        try {
            android.app.FragmentManager fmgr = getFragmentManager();
            android.app.FragmentTransaction fTrans = null;
            orderFragment = new OrderMenuFragment();
            if(getSupportFragmentManager().findFragmentById(R.id.map)!=null) getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.map)).commit();
            fTrans = fmgr.beginTransaction().replace(R.id.container, orderFragment, "AddNewOrder");
            fTrans.commit();
            fTrans = fmgr.beginTransaction().remove(locationFragment);
            fTrans.commit();
        } catch (Exception e) {
        }
        recalcOrderPrice();
    }

    public void onBackStackChanged(int page) {

    }

    /**
     * The receiver currently registered for SMS, or null before the first successful phone
     * activation.
     */
    SmsReceiver mReceiver = null;

    public void registerSmsReceiver() {
        //Получаем пин коды из сообщения
        if (mReceiver != null) unregisterReceiver(mReceiver);
        // At most one receiver stays registered: the previous one is unregistered before a new one
        // bound to the handler replaces it.
        mReceiver = new SmsReceiver(handler);
        IntentFilter filter = new IntentFilter();
        //Устанавливаем высокий приоритет
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        // The SMS_RECEIVED broadcast is ordered, and a priority of SYSTEM_HIGH_PRIORITY minus one
        // places this receiver ahead of receivers at normal priority.
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mReceiver, filter);
    }

    /**
     * Maps a list position to a drawer item, subtracting one for the header row unless
     * headerMissing is set; with the header, position 1 selects drawerItems[0]. The authorize item
     * opens the login dialog when no organisation is stored and the logout confirmation otherwise.
     * Settings uses request code 1000, which onActivityResult checks for a pending restart. An
     * unknown value only closes the drawer.
     */
    public void onDrawerItemSelected(int position) {
        if (!headerMissing) position -= 1;
        KeyValue item = drawerItems.get(position);
        if (item.value.equals("config_pay")) {
            Intent newActivity = new Intent(MainActivity.this, FormListCreditCard.class);
            startActivity(newActivity);
        } else if (item.value.equals("profile")) {
            Intent newActivity = new Intent(MainActivity.this, FormMyProfile.class);
            startActivity(newActivity);
        } else if (item.value.equals("history")) {
            Intent newActivity = new Intent(MainActivity.this, FormHistoryOrders.class);
            startActivity(newActivity);
        } else if (item.value.equals("authorize")) {
            //Переходим на форму авторизации
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String uuid_org = prefs.getString("uuid_org", "");
            if (uuid_org.equals("")) {
                showDialog(dialogAuth);
            } else {
                showDialog(dialogExitConfirm);
            }
        } else if (item.value.equals("config")) {
            Intent newActivity = new Intent(this, ConfigForm.class);
            startActivityForResult(newActivity, 1000);
        } else if (item.value.equals("about")) {
            Intent newActivity = new Intent(this, AboutProgram.class);
            startActivity(newActivity);
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Rebuilds the drawer entries from preferences. The card settings entry comes first, only when
     * the stored tariff XML contains sys_name="card" and AppConfig.disableCardPay is 0. Then
     * follow profile, history, a login or logout label chosen by uuid_org, settings and about,
     * which makes five or six entries. Both labels share the authorize value.
     */
    public void buildDrawerItems() {
        drawerItems.clear();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String contentXML = prefs.getString("tariff_xml", "");
        Boolean payCardHidden = true;
        if (contentXML.indexOf("sys_name=\"card\"") > 0 && AppConfig.disableCardPay == 0) payCardHidden = false;
        if (!payCardHidden) {
            drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu1), "config_pay"));
        }
        drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu2), "profile"));
        drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu3), "history"));
        String uuid_org = prefs.getString("uuid_org", "");
        if (uuid_org.equals("")) {
            if (Integer.parseInt(Build.VERSION.SDK) > 15) {
            }
            drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu4), "authorize"));
        } else {
            if (Integer.parseInt(Build.VERSION.SDK) > 15) {
            }
            drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu7), "authorize"));
        }
        drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu5), "config"));
        drawerItems.add(new KeyValue(getResources().getString(R.string.MainMenu6), "about"));
    }

    /**
     * Does nothing until onCreate has inflated headerView. Fills the organisation name and fio
     * from preferences, rebuilds drawerItems, and sets the adapter again so that the list redraws
     * with the new entries.
     */
    public void refreshDrawerHeader() {
        if (headerView != null) {
            TextView orgNameView;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            try {
                orgNameView = (TextView) headerView.findViewById(R.id.org_name);
                TextView fioView = (TextView) headerView.findViewById(R.id.fio);
                orgNameView.setText(prefs.getString("org_name", ""));
                fioView.setText(prefs.getString("fio", ""));
                Log.d("iTaxi", "Start3 uuid:" + prefs.getString("uuid_org", ""));
                buildDrawerItems();
                ListView mainMenuListView = (ListView) findViewById(R.id.main_menu_list_view);
                mainMenuListView.setAdapter(drawerAdapter);
            } catch (Exception e) {
                Log.e("iTaxi", "Ошибка !!!:" + e.getMessage());
            }
        }
    }


    /**
     * Places the current order; the reply is handled in the AddNewOrder branch of the handler.
     */
    public void submitNewOrder() {
        sendOrderRequest("AddNewOrder");
    }

    /**
     * A pickup more than five minutes in the past is reset by order.resetTime before the estimate
     * is sent. Times up to five minutes old are sent as they are.
     */
    public void recalcOrderPrice() {
        Date oDate=new Date();
        oDate.setMinutes(oDate.getMinutes()-5);
        if (order.pickupTime.before(oDate)) order.resetTime();
        sendOrderRequest("PreCalcOrder");
    }

    /**
     * Request code 1000 with restartPending set restarts the activity by finishing it and starting
     * a new MainActivity, so the new language applies; this check ignores resultCode. Any result
     * other than 0, Activity.RESULT_CANCELED, then goes to the fragment on top of the back stack
     * and to the start map, and the order menu is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("iTaxi", "ActivityResult requestCode:"+requestCode+" resultCode:"+resultCode+" RestartApp:"+restartPending.toString());
        if((requestCode==1000)&&(restartPending == true)) {
            //Рестартуем приложение
            restartPending = false;
            Log.d("iTaxi", "Restart");
            this.finish();
            this.startActivity(new Intent(this, MainActivity.class));
        }
        if (resultCode != 0) {
            try {
                super.onActivityResult(requestCode, resultCode, intent);
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry lastEntry;
                    lastEntry = getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1);
                    if (lastEntry != null) {
                        try {
                            getFragmentManager().getFragment(null, lastEntry.getName()).onActivityResult(requestCode, resultCode, intent);
                        } catch (Exception e) {
                            Log.e("iTaxi", e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            // The start map's address search (openAddressSearch) answers here: the map screen takes it.
            if (locationFragment != null && locationFragment.isAdded())
                locationFragment.onActivityResult(requestCode, resultCode, intent);
            try {
                ((OrderMenuFragment) orderFragment).refreshItems();
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }
    }

    /**
     * Closing an open drawer records a back press, so another press within two seconds already
     * leaves. In start-map mode, a press on the order form at least 400 ms after the last switch
     * returns to the map instead. Otherwise two presses within 2000 ms run the default back
     * handling; a single press only shows a hint.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            if (lastFragmentSwitchTime + 400 < System.currentTimeMillis()) {
                try {
                    if(AppConfig.showStartMap==1) {
                        if (getFragmentManager().findFragmentByTag("AddNewOrder") != null) {
                            android.app.FragmentManager fmgr = getFragmentManager();
                            android.app.FragmentTransaction fTrans = null;
                            locationFragment = new StreetFindFragment();
                            fTrans = fmgr.beginTransaction().replace(R.id.container, locationFragment, "StartLocation");
                            fTrans.commit();
                            lastFragmentSwitchTime = System.currentTimeMillis();
                            return;
                        }
                    }
                } catch (Exception e) {
                    Log.d("iTaxi", "FName Ошибка " + e.getMessage());
                }
            }
            if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();
                // The order is reloaded from storage after the default handling. When none is
                // stored, the scan service is stopped and the process killed.
                order=new OrderDatabase(MainActivity.this).loadOrder();
                if(order==null) {
                    //Закрываем приложение
                    try {
                        stopService(new Intent("ru.madiv.nataxi2.scan"));
                    } catch (Exception e) {
                        Log.d("iTaxi", "JSON :" + e.getMessage());
                    }
                    //Выход из приложения
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                showSnackbar(getString(R.string.InfoMessage1));
            }
            lastBackPressTime = System.currentTimeMillis();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Handle Toolbar
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The drawer entries and adapter are built before the header is added. refreshDrawerHeader
        // runs here to fill the header and runs again whenever a GetMyInfoN1 reply arrives.
        buildDrawerItems();
        drawerAdapter = new MainMenuAdapter(this, drawerItems);
        ListView mainMenuListView = (ListView) findViewById(R.id.main_menu_list_view);
        headerView = getLayoutInflater().inflate(R.layout.left_menu_header, null);
        if (Integer.parseInt(Build.VERSION.SDK) > 15) {
        }

        //Заполняем шапку
        refreshDrawerHeader();
        try {
            // A failure to add the header is logged and recorded in headerMissing, so click
            // positions are not shifted by one.
            mainMenuListView.addHeaderView(headerView, null, false);
        } catch (Exception e) {
            Log.e("iTaxi", "Ошибка !!!:" + e.getMessage());
            headerMissing = true;
        }

        mainMenuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDrawerItemSelected(position);
            }
        });
        mainMenuListView.setAdapter(drawerAdapter);

        Log.e("iTaxi", "Start1");
        if (savedInstanceState != null) {
            Log.e("iTaxi", "savedInstanceState !!!");
        }

        //Создаем заказ если есть то загружаем его
        OrderDatabase sh = new OrderDatabase(MainActivity.this);
        // A stored order is resumed, otherwise a new one is created. onResume repeats this lookup
        // and opens the tracking screen when an order exists.
        Order savedOrder = sh.loadOrder();
        if (savedOrder != null) {
            order = savedOrder;
        } else
            order = new Order(MainActivity.this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            //очищаем бд если версия не совпадает с нашей
            String oldVersion = sp.getString("VerProg", "");
            // When the stored VerProg differs from this build's versionName, the order history
            // database file and the cache directories are deleted and the new version is stored.
            // If the package lookup fails, version stays empty.
            if (!oldVersion.equals(version)) {
                try {
                    File db = getDatabasePath("nataxi_hist_order");
                    db.delete();
                    File cach = getCacheDir();
                    cach.delete();
                    cach = getExternalCacheDir();
                    cach.delete();

                } catch (Exception e) {
                    Log.d("iTaxi", e.getMessage());
                }
                SharedPreferences.Editor ed = sp.edit();
                ed.putString("VerProg", version);
                ed.commit();
            }

            android.app.FragmentManager fmgr = getFragmentManager();
            android.app.FragmentTransaction fTrans = null;
            // AppConfig.showStartMap selects the first screen: the map-based StreetFindFragment
            // tagged StartLocation, or the order form tagged AddNewOrder. onBackPressed and
            // onMapReady look these up by their tags.
            if(AppConfig.showStartMap==1) {
                locationFragment = new StreetFindFragment();
                fTrans = fmgr.beginTransaction().replace(R.id.container, locationFragment, "StartLocation");
                fTrans.commit();
            } else {
                orderFragment = new OrderMenuFragment();
                fTrans = fmgr.beginTransaction().replace(R.id.container, orderFragment, "AddNewOrder");
                fTrans.commit();
            }

            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // With GPS off, the authentication check waits until the GPS dialog's button is
            // pressed.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showDialog(dialogGps);
            } else {
                checkAuthState();
            }

            // SharedPreferences holds its listeners only weakly, so prefsListener is kept in a
            // field to stay registered.
            sp.registerOnSharedPreferenceChangeListener(prefsListener);
            //Запрашиваем тарифы
            ApiTask apiTask = new ApiTask(MainActivity.this, handler);
            // Tariffs and any server-side order are requested on every start, and the reply can
            // restore an order through GetOrder.
            apiTask.execute("GetMyInfoN1", order.orderId , order.myInfoParam);

            Intent intent = getIntent();
            String sText = intent.getStringExtra("message");
            String sTitle = intent.getStringExtra("title");
            String sId = intent.getStringExtra("id");

            // When the intent has an id extra, that message is reported as read through DelivMsg.
            // The null handler means the reply is not processed.
            if (sId != null) {
                Log.e("iTaxi", "OK=>" + sText);
                ApiTask readReportTask = new ApiTask(MainActivity.this, null);
                readReportTask.execute("DelivMsg", sId, "read");
            }

            Log.e("iTaxi", "=>" + sText);
        } catch (Exception e) {
            Toast toast = Toast.makeText(MainActivity.this, "Ошибка !!!:" + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            Log.e("iTaxi", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Only tarif_info is handled here, by opening the tariff view. Other items go to the default
     * handling, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean result = true;
        int id = item.getItemId();

        if (id == R.id.tarif_info) {
            Intent newActivity = new Intent(MainActivity.this, FormViewTarrifs.class);
            startActivity(newActivity);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Both map accessors look up the support map fragment with id map in the activity layout.
     */
    public View getMapView() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        return mapFragment.getView();
    }

    /**
     * Asks for the map asynchronously, waits 200 ms on the calling thread, and returns whatever
     * the map field holds then. That is null until onMapReady has stored a map.
     */
    public GoogleMap getMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }

        return map;
    }

    /**
     * Opens the address search prefilled with every pickup field and TypeAddress 2, using request
     * code 2.
     */
    public void openAddressSearch() {
        Intent newActivity = new Intent(this, mFindAddr.class);
        newActivity.putExtra("TypeAddress", 2);
        newActivity.putExtra("AdminRegion", order.sourceAdminRegion);
        newActivity.putExtra("CountryName", order.sourceCountry);
        newActivity.putExtra("CountryFullName", order.sourceFullName);
        newActivity.putExtra("Lat", "" + order.sourceLat);
        newActivity.putExtra("Lon", "" + order.sourceLon);
        newActivity.putExtra("LocalityName", order.sourceLocality);
        newActivity.putExtra("PremiseNumber", order.sourceHouse);
        newActivity.putExtra("ShortName", order.sourceShortName);
        newActivity.putExtra("ThoroughfareName", order.sourceStreet);
        newActivity.putExtra("Porch", order.sourcePorch);
        newActivity.putExtra("Comment", order.sourceComment);
        startActivityForResult(newActivity, 2);
    }

    /**
     * Binds to the location service by its action without the auto-create flag and, only if the
     * bind call succeeds, also starts it. A new connection object is created on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            ServiceConnection sConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // On connection, the service receives a message whose replyTo is
                    // replyMessenger, so its reports reach LocationHandler.
                    serviceMessenger = new Messenger(service);
                    try {
                        Message msg = new Message();
                        msg.what = 0xFFFA;
                        msg.replyTo = replyMessenger;
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("iTaxi", e.getMessage());
                    }
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };
            if (bindService(new Intent("ru.madiv.nataxi2.scan"), sConnection, 0)) {
                startService(new Intent("ru.madiv.nataxi2.scan"));
            }
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }
        try {
            //Если есть сохраненный заказ то загружаем его
            OrderDatabase sh = new OrderDatabase(MainActivity.this);
            // A stored order reopens CarGoesToPassenger with request code 5 on every resume,
            // including a return from that screen while the order is still stored.
            Order savedOrder = sh.loadOrder();
            if (savedOrder != null) {
                order = savedOrder;
                //Загружаем экран машина едет
                Log.d("iTaxi", "Load CarGoesToPassenger");
                Intent newActivity = new Intent(MainActivity.this, CarGoesToPassenger.class);
                startActivityForResult(newActivity, 5);
            }
        } catch (Exception e) {
            Toast toast = Toast.makeText(MainActivity.this, "Ошибка1 :" + e.getMessage(), Toast.LENGTH_LONG);
            toast.show();
            Log.e("iTaxi", e.getMessage());
        }
    }

    //Слушатель на изменения в настройках
    public SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        // Only the lang key is acted on. The chosen locale becomes the default Locale and is
        // applied to this context's resources at once, and restartPending is set so that returning
        // from the settings screen restarts the activity.
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                Log.d("iTaxi","Изменили настройки " + key);
                if(key.equals("lang")) {
                    String sLocale = sharedPreferences.getString("lang","default");
                    // "default" is the system's language, as TMainClassApp keeps it at start.
                    Locale locale = sLocale.equals("default") ? Resources.getSystem().getConfiguration().locale : new Locale(sLocale);
                    Locale.setDefault(locale);
                    Configuration config = new Configuration();
                    config.locale = locale;
                    getBaseContext().getResources().updateConfiguration(config, null);
                    restartPending = true;
                    Log.d("iTaxi","RestartApp "+restartPending.toString());
                }
            } catch (Exception e) {
                Log.d("iTaxi","Ошибка " + e.getMessage());
            }
        }
    };
}
