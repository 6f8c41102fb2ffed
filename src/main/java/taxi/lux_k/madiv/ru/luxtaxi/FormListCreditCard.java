package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

/**
 * Lists the client's cards. It shows the local database copy first and then refreshes from the
 * server. Tapping a card offers to delete it. Adding a card needs UUID_Client, which comes from
 * phone and PIN activation.
 */
public class FormListCreditCard extends AppCompatActivity {

    /**
     * Ids passed to showDialog and onCreateDialog. They must stay distinct.
     */
    final int dialogPhoneId = 2;
    final int dialogPinId = 3;
    final int dialogDeleteId = 4;

    String clientUuid = "";
    EditText pinEditText = null;
    LinearLayout dialogView;
    ArrayList<ClientInfo> cards = new ArrayList<>();
    OrderDatabase cardHelper = null;
    CreditCardAdapter cardAdapter = null;
    SmsReceiver smsReceiver = null;

    private void savePref(String pName, String pString) {
        // Загрузить настройки
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormListCreditCard.this);
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        ed.putString(pName, pString);
        ed.commit();
    }

    private void openAddCard() {
        // Загрузить настройки
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormListCreditCard.this);

        // Если нет UUID_Client, активировать телефон
        clientUuid = prefs.getString("UUID_Client","");
        // An empty UUID_Client means the phone is not activated yet. A successful PIN reply calls
        // this method again, and by then the key is saved.
        if (clientUuid.equals(""))
        {
            showDialog(dialogPhoneId);
        }
        else
        {
            Intent intentAddCard = new Intent(FormListCreditCard.this, FormAddCreditCard.class);
            // Request code 5 is not checked in onActivityResult. Any result that is not cancelled
            // reloads the list.
            startActivityForResult(intentAddCard,5);
        }

    }

    /**
     * Card last tapped. It is kept itself, as a refreshed list may no longer hold it at the same
     * position.
     */
    private ClientInfo selectedCard = null;
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.MainMenu1);
    }

    /**
     * Results go to resultHandler. SMS_RECEIVED is an ordered broadcast, so priority 999 puts this
     * receiver ahead of lower-priority ones.
     */
    public void registerSmsReceiver()
    {
        // One receiver at a time: an earlier one is dropped, and the last is dropped in onDestroy.
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
        smsReceiver = new SmsReceiver(resultHandler);
        //получаем объект намерения
        IntentFilter intentFilter = new IntentFilter();
        //высокий приоритет
        intentFilter.setPriority(999);
        //только для нужных намерений
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        //регистрируем
        registerReceiver(smsReceiver, intentFilter);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // showDialog builds each dialog id only once. The delete dialog reads selectedCard
            // when OK is pressed, not when it is built.
            selectedCard = cards.get(i);
            showDialog(dialogDeleteId);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // Any result other than RESULT_CANCELED reloads the card list, whatever the
                // request code.
                if (resultCode != RESULT_CANCELED) {
                    // Запросим обновление списка карт
                    new ApiTask(FormListCreditCard.this, resultHandler).execute("ListCreditCard");
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Основной файл с текстом
        setContentView(R.layout.list_credit_card);
        setTitle(R.string.MainMenu1);

        // Создание базы
        cardHelper = new OrderDatabase(this);
        // Cards saved in an earlier session are shown before the server replies.
        cardHelper.loadClientCards(cards);

        // Загрузить настройки
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FormListCreditCard.this);
        clientUuid = prefs.getString("UUID_Client","");

        // Привяжем адаптер к списку
        cardAdapter = new CreditCardAdapter(this, cards);
        ListView lv = (ListView) findViewById(R.id.listView_equip);
        lv.setAdapter(cardAdapter);
        cardAdapter.notifyDataSetChanged();

        lv.setOnItemClickListener(itemClickListener);

        // Кнопка доб.карты
        ((FloatingActionButton)findViewById(R.id.CloseButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAddCard();
            }
        });

        // The reply replaces both the in-memory list and the database copy.
        new ApiTask(FormListCreditCard.this, resultHandler).execute("ListCreditCard");
    }

    // Обработчик события диалога активации телефона
    DialogInterface.OnClickListener phoneDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            // The number sent is the region prefix and the digits joined, e.g. "+7" +
            // "9001234567". Views are found through the dialog window, not through the dialogView
            // field.
            if (whichButton == Dialog.BUTTON_POSITIVE) { //ok
                Dialog dialogFromButton = (Dialog) dialog;
                EditText phoneText = (EditText) dialogFromButton.getWindow().findViewById(R.id.activate_phone_text);
                EditText nameText = (EditText) dialogFromButton.getWindow().findViewById(R.id.name_passengers);
                EditText regionText = (EditText) dialogFromButton.getWindow().findViewById(R.id.region_phone);

                // Отправим телефон и имя для активации
                new ApiTask(FormListCreditCard.this, resultHandler)
                        .execute("ActivateClientPhone",
                                regionText.getText().toString() + phoneText.getText().toString(),
                                nameText.getText().toString()
                        );

                // Shown before the server answers. If activation fails, the reply handler shows
                // the phone dialog again.
                showDialog(dialogPinId);

            } else { //cancel
                // removeDialog drops the cached dialog, so the next showDialog builds it fresh and
                // reads the device number again.
                removeDialog(dialogPhoneId);
            }
        }
    };

    // Обработчик события диалога активации пин
    DialogInterface.OnClickListener pinDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            if (whichButton == Dialog.BUTTON_POSITIVE) { //ok
                Dialog dialogFromButton = (Dialog) dialog;
                EditText pinText = (EditText) dialogFromButton.getWindow().findViewById(R.id.activate_pin_text);
                // Отправим ПИН на проверку
                new ApiTask(FormListCreditCard.this, resultHandler).execute("ActivateClientPIN", pinText.getText().toString());
            } else { //cancel
                removeDialog(dialogPinId);
            }
        }
    };

    // Создает диалоги активации телефона, ввода ПИН и удаления карты
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        AlertDialog dialog = null;

        if (id == dialogPhoneId)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);

            // Вызов пользовательского шаблона
            dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_phone, null);

            // Поле для ввода телефона
            EditText phoneText = (EditText) dialogView.findViewById(R.id.activate_phone_text);

            // Поле для ввода региона
            EditText regionText = (EditText) dialogView.findViewById(R.id.region_phone);

            // Поле для ввода имени пассажира
            EditText editName = (EditText) dialogView.findViewById(R.id.name_passengers);

            // Определеть страну по сети
            String countryCode = AppConfig.country;
            TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkCountryIso gives an empty string when there is no network country, and
            // then AppConfig.country is used. The codes compared below are lowercase.
            if (teleManager != null)
                countryCode = teleManager.getNetworkCountryIso();
            if (countryCode.isEmpty())
                countryCode = AppConfig.country;

            // Only these three countries get a prefix. For any other country the region field
            // stays as the layout sets it.
            if (countryCode.equals("ru")) regionText.setText("+7");
            if (countryCode.equals("by")) regionText.setText("+375");
            if (countryCode.equals("tn")) regionText.setText("+216");

            // Поместим номер телефона в диалог
            String noPhoneFormat="";
            try
            {
                // A null teleManager throws here, and the catch leaves the number empty.
                // getLine1Number can also return null, which is handled below.
                if (!teleManager.getNetworkCountryIso().isEmpty())
                    noPhoneFormat = teleManager.getLine1Number();
            }
            catch (NullPointerException ex )
            {
                noPhoneFormat = "";
                Log.e("iTaxi", ex.getMessage());
            }

            // Номер может быть недоступен
            if (noPhoneFormat == null || noPhoneFormat.isEmpty())
                noPhoneFormat = "";

            // Уберём знак + и начальные цифры номера (для Беларуси и Туниса три, иначе одну)
            if (noPhoneFormat.length()>5)
            {
                // Example for "ru": "+79001234567" becomes "79001234567", then substring(1) gives
                // "9001234567"; for "by" "+375291234567" gives "291234567". Numbers of 5 or fewer
                // characters are dropped, and the phone field gets focus instead.
                noPhoneFormat = noPhoneFormat.replace("+","");
                phoneText.setText( (countryCode.equals("by") || countryCode.equals("tn") ? noPhoneFormat.substring(3) : noPhoneFormat.substring(1)) );
                editName.requestFocus();
            }
            else
            {
                phoneText.requestFocus();
            }

            // Установим разметку диалога
            builder.setView(dialogView);

            // Установим кнопки
            builder.setPositiveButton(getString(R.string.LabelButton6), phoneDialogListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), phoneDialogListener);

            dialog = builder.create();
        }

        if (id == dialogPinId)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);

            // Вызов пользовательского шаблона
            dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.activate_pin, null);

            // Поле для ввода ПИН
            pinEditText = (EditText) dialogView.findViewById(R.id.activate_pin_text);

            // Установим разметку диалога
            builder.setView(dialogView);

            // Установим кнопки
            builder.setPositiveButton(getString(R.string.LabelButton6), pinDialogListener);
            builder.setNegativeButton(getString(R.string.LabelButton7), pinDialogListener);

            dialog = builder.create();
        }
        
        if (id == dialogDeleteId)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.TitleCreditCardDialog);
            builder.setMessage(R.string.LabelCreditCardDialog);
            // A null listener only dismisses the dialog.
            builder.setNegativeButton(R.string.Button1CreditCardDialog, null);
            builder.setPositiveButton(R.string.Button2CreditCardDialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Выберем карту и отправим её на сервер для удаления
                    new ApiTask(FormListCreditCard.this, resultHandler).execute("DelCreditCard",selectedCard.uuid);
                }
            });

            dialog = builder.create();
        }

        return dialog;
    }

    private final Handler resultHandler = new Handler() {
            public void handleMessage(Message msg) {
                // arg1 == 4 is an incoming SMS: its text fills the PIN field, as on the main form.
                if (msg.arg1==4 && pinEditText!=null)
                    pinEditText.setText(msg.getData().getString("MessageText"));
                // arg1 == 3 is a server reply, and arg2 == 10 counts as a good reply.
                if (msg.arg1==3)
                {
                    Bundle bundle = msg.getData();

                    if (bundle != null) {
                        Log.d("iTaxi", bundle.getString("MessageText"));
                        // On "done" the list and the database are replaced. On "error_client" the
                        // phone activation starts. Any other result disables the add button.
                        // err_txt is shown as a toast in every non-done case.
                        if (bundle.getString("ActionName").equals("ListCreditCard")) {

                            if (msg.arg2 == 10) {
                                JSONObject jsonobject = null;
                                JSONArray jArray = null;
                                String http_err_txt = "";
                                String http_result = "";
                                try {
                                    jsonobject = new JSONObject(bundle.getString("MessageText"));
                                    // If err_txt or result is missing, nothing changes and the
                                    // reply is only logged.
                                    http_err_txt = (String) jsonobject.get("err_txt");
                                    http_result = (String) jsonobject.get("result");
                                } catch (JSONException e) {
                                    Log.d("iTaxi","JSON :"+e.getMessage());
                                    return;
                                }

                                if (http_result.equals("done"))
                                {
                                    // Извлекаем массив
                                    try {
                                        jArray = (JSONArray) jsonobject.get("list_card");
                                    } catch (JSONException e) {
                                        Log.d("iTaxi","JSON :"+e.getMessage());
                                        return;
                                    }

                                    // Очищаем лист
                                    cards.clear();

                                    // Обработка результата и вывод
                                    for (int i = 0; i < jArray.length(); i++) {
                                        // Server fields are stored in ClientInfo: uuid, type, and
                                        // txt_info in info. A row
                                        // with a missing field is still added, with only the
                                        // fields read before the failure.
                                        ClientInfo cc = new ClientInfo();
                                        try {
                                            cc.uuid = jArray.getJSONObject(i).getString("uuid");
                                            cc.type = jArray.getJSONObject(i).getString("type");
                                            cc.info = jArray.getJSONObject(i).getString("txt_info");
                                        } catch (JSONException e) {
                                            Log.d("iTaxi",e.getMessage());
                                            e.printStackTrace();
                                        }
                                        cards.add(cc);
                                    }

                                    // Отправим в базу обновленные данные
                                    cardHelper.replaceClientCards(cards);
                                    cardAdapter.notifyDataSetChanged();

                                } else {

                                    // Форма для привязки телефона с пинкодоп
                                    if (http_result.equals("error_client"))
                                        showDialog(dialogPhoneId);
                                    else
                                        ((FloatingActionButton)findViewById(R.id.CloseButton)).setEnabled(false);

                                    Toast.makeText(FormListCreditCard.this, http_err_txt, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        
                        if (bundle.getString("ActionName").equals("DelCreditCard")) {

                            // The list is reloaded whatever the result. If parsing fails, err_txt
                            // stays empty and the toast is blank.
                            if (msg.arg2 == 10) {
                                JSONObject jsonobject = null;
                                String http_err_txt = "";
                                String http_result = "";
                                try {
                                    jsonobject = new JSONObject(bundle.getString("MessageText"));
                                    http_err_txt = (String) jsonobject.get("err_txt");
                                    http_result = (String) jsonobject.get("result");
                                } catch (JSONException e) {
                                    Log.d("iTaxi","JSON :"+e.getMessage());
                                }

                                // Запросим обновление списка карт
                                new ApiTask(FormListCreditCard.this, resultHandler)
                                        .execute("ListCreditCard");

                                Toast.makeText(FormListCreditCard.this, http_err_txt, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
                            }
                        }

                        // Активация телефона и вывод пин формы
                        if (bundle.getString("ActionName").equals("ActivateClientPhone")) {
                            // On "done", UUID_Tmp is saved and the SMS receiver is registered
                            // before the PIN dialog is shown. Any other result, including a parse
                            // failure that leaves result empty, reopens the phone dialog.
                            if (msg.arg2==10) {
                                JSONObject jsonobject = null;
                                String http_err_txt = "";
                                String http_result = "";
                                String http_uuid = "";
                                try {
                                    jsonobject = new JSONObject(bundle.getString("MessageText"));
                                    http_err_txt = (String) jsonobject.get("err_txt");
                                    http_result = (String) jsonobject.get("result");
                                    http_uuid = (String) jsonobject.get("UUID_Tmp");
                                } catch (JSONException e) {
                                    Log.d("iTaxi","JSON :"+e.getMessage());
                                }

                                if (http_result.equals("done"))
                                {
                                    // Сохраним куид на время в настройки
                                    savePref("UUID_Tmp", http_uuid);

                                    // Регистрируем прием СМС
                                    registerSmsReceiver();

                                    // Выведем форму для ввода ПИНа
                                    showDialog(dialogPinId);
                                }
                                else
                                {
                                    showDialog(dialogPhoneId);
                                }
                                Toast.makeText(FormListCreditCard.this, http_err_txt, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
                            }
                        }

                        // Проверка ПИН
                        if (bundle.getString("ActionName").equals("ActivateClientPIN")) {
                            // On "done", the permanent UUID_Client is saved and openAddCard finds
                            // it straight away. "err_pin" reopens the PIN dialog. Any other result
                            // only shows err_txt.
                            if (msg.arg2==10) {
                                JSONObject jsonobject = null;
                                String http_err_txt = "";
                                String http_result = "";
                                String http_uuid = "";
                                try {
                                    jsonobject = new JSONObject(bundle.getString("MessageText"));
                                    http_err_txt = (String) jsonobject.get("err_txt");
                                    http_result = (String) jsonobject.get("result");
                                    http_uuid = (String) jsonobject.get("uuid");
                                } catch (JSONException e) {
                                    Log.d("iTaxi","JSON :"+e.getMessage());
                                }

                                // Если пин верный, запишем основной куид и выведем форму для привязки карты
                                if (http_result.equals("done"))
                                {
                                    // Записываем основной куид
                                    savePref("UUID_Client", http_uuid);

                                    // Теперь вызовем intent с доб. кредитной кары
                                    openAddCard();
                                }

                                if (http_result.equals("err_pin"))
                                {
                                    showDialog(dialogPinId);
                                }

                                // Текст в ошибке
                                Toast.makeText(FormListCreditCard.this, http_err_txt, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // Вывод общей ошибки
                                Toast.makeText(FormListCreditCard.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+bundle.getString("MessageText"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (smsReceiver != null)
            unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // finish() does not return here. The item still reaches the checks below and the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        boolean res;

        if (itemId == R.id.AddCreditCard)
        {
            openAddCard();
            res = true;
        }
        else
        {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

}
