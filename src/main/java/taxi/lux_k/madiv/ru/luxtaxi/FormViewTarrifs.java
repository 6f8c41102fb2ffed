/*
 * Shows the tariff list held by the application object in a ListView, and can also take tariff
 * HTML through a Handler. onCreate sets the layout and title and binds a TariffAdapter over
 * taxiApp.tariffs. The handler accepts only replies tagged arg1 3 with ActionName GetTarrifsInfo.
 * On success (arg2 10) it saves the HTML to shared preferences and loads it into webView;
 * otherwise it shows a toast. In both cases it then removes the dialog with id progressDialogId.
 * The action bar's home button closes the form.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toast;

import ru.madiv.salam.taxi.R;

//-------------------------------------------------------------------------
//Форма просмотра тарифов
//-------------------------------------------------------------------------
public class FormViewTarrifs extends AppCompatActivity {
    // объект для работы с веб-компонентом
    WebView webView = null;

    //-------------------------------------------------------------------------
    //Обработчик событий для сборщика
    //-------------------------------------------------------------------------
    private final Handler handler = new Handler() {
        // The handler is created with the activity, so handleMessage runs on the main thread and
        // may touch views directly. A message whose arg1 is not 3, or whose ActionName differs, is
        // ignored and leaves the progress dialog open.
        @Override
        public void handleMessage(Message msg) {

            if (msg.arg1 == 3) {
                // если это ответ от сборщика
                Bundle _data = msg.getData();

                // если искомый ответ получен со сборщика
                if (_data != null && _data.getString("ActionName").equals("GetTarrifsInfo")) {
                    // arg2 carries the result code. Only 10 counts as success; any other value is
                    // shown raw in a toast with both args and the message text.
                    if (msg.arg2 == 10) {
                        String messageString = _data.getString("MessageText");
                        // The HTML is stored under TarrifInfo before it is displayed, so the
                        // latest copy stays in the default preferences even if loading it into the
                        // view fails.
                        saveSetting("TarrifInfo", messageString);
                        // A null encoding means the string is taken as plain text rather than
                        // base64. The charset is given in the MIME type so that non-ASCII text
                        // renders as UTF-8.
                        webView.loadData(messageString, "text/html; charset=UTF-8", null);

                    } else {
                        Toast.makeText(FormViewTarrifs.this,
                                "Handler Arg1:" + msg.arg1 + " Arg2:" + msg.arg2 + " Message:" + _data.getString("MessageText"),
                                Toast.LENGTH_SHORT).show();
                    }

                    // закрываем диалог ожидания
                    removeDialog(progressDialogId);
                }
            }

        }
    };

    //-------------------------------------------------------------------------
    //Метод для сохранения параметров конфигурации
    //-------------------------------------------------------------------------
    private void saveSetting(String settingName, String settingValue) {
        // This writes to the app-wide default preferences, the same store that other components
        // read through PreferenceManager.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = sp.edit();
        e.putString(settingName, settingValue);
        // commit writes synchronously on the calling thread, so the value is saved by the time
        // this returns; its boolean result is not checked.
        e.commit();
    }

    //-------------------------------------------------------------------------
    //Настройки ActionBar
    //-------------------------------------------------------------------------
    public void setupActionBar() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // The Up display makes the icon send android.R.id.home, which onOptionsItemSelected turns
        // into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    //-------------------------------------------------------------------------
    //Событие при создании формы
    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // связываем файл ресурса с макетом
        setContentView(R.layout.form_view_tarifs);
        setTitle(getString(R.string.InfoMessage22));

        // Получаем данные о доступных тарифах
        TMainClassApp taxiApp=(TMainClassApp)getApplication();

        // The tariff list comes from the application object shared with the other screens and is
        // handed to the adapter as it is.
        TariffAdapter tAdapter = new TariffAdapter(this,taxiApp.tariffs);

        ListView listView_tarif_info=(ListView)findViewById(R.id.listView_tarif_info);
        listView_tarif_info.setAdapter(tAdapter);

    }

    // Идентификатор для диалога загрузки данных
    final int progressDialogId = 5;

    //-------------------------------------------------------------------------
    //Событие при создании диалоговых окон
    //-------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only progressDialogId gets a dialog, a ProgressDialog; any other id yields null.
        // removeDialog(progressDialogId) in the handler dismisses this same instance.
        switch(id) {
            case progressDialogId:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.InfoMessage23));
                return progressDialog;
            default:
                return null;
        }
    }

    //-------------------------------------------------------------------------
    //Событие при создании меню
    //-------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is configured here rather than in onCreate, so it changes when the
        // options menu is first created. Returning true keeps the empty menu displayed.
        setupActionBar();
        return true;
    }
    //-------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка нажатий на кнопку на Action Bar
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() closes the form and returns to the activity beneath it; the call still
                // falls through to the superclass afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
