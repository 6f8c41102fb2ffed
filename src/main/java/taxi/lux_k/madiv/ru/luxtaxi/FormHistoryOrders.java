package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import ru.madiv.salam.taxi.R;

/**
 * Shows the order history cached in preferences, then asks the server for a fresh copy. The list
 * header shows load progress and, once loaded, the order count.
 */
public class FormHistoryOrders extends AppCompatActivity {
    OrderHistoryAdapter adapter = null;
    /**
     * Holds HistoryOrder objects. The adapter gets this same list, so it is cleared and refilled
     * in place and never replaced.
     */
    ArrayList<Object> orders = new ArrayList<>();
    View headerView = null;
    SharedPreferences prefs = null;

    private void savePref(String pName, String pString) {
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        ed.putString(pName, pString);
        ed.commit();
    }

    private void loadOrders() {

        // The key is spelled "HistroyListOrders" here and in handler, and both must match. On
        // first launch the value is empty, the JSONArray constructor throws, and the list stays
        // empty; onCreate then shows the loading header again.
        String jsonOrders = prefs.getString("HistroyListOrders","");

        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(jsonOrders);

            // Очищаем список заказов
            orders.clear();

            // Заполняем массив новыми значениями
            for (int i = 0; i < jsonArray.length(); i++) {
                // If one field is missing, JSONException ends the loop. Orders added before it
                // stay in the list; the catch notifies the adapter and shows the failure in the
                // header.
                HistoryOrder order = new HistoryOrder();
                order.tp = jsonArray.getJSONObject(i).getString("tp");
                order.money = jsonArray.getJSONObject(i).getString("money");
                order.os = jsonArray.getJSONObject(i).getString("os");
                order.typepay = jsonArray.getJSONObject(i).getString("typepay");
                order.start = jsonArray.getJSONObject(i).getString("start");
                order.stop = jsonArray.getJSONObject(i).getString("stop");
                order.numzakaz = jsonArray.getJSONObject(i).getString("numzakaz");
                order.dist = jsonArray.getJSONObject(i).getString("dist");
                order.puuid = jsonArray.getJSONObject(i).getString("puuid");
                order.pname = jsonArray.getJSONObject(i).getString("pname");
                order.tmodel = jsonArray.getJSONObject(i).getString("tmodel");
                order.tmarka = jsonArray.getJSONObject(i).getString("tmarka");
                order.tuuid = jsonArray.getJSONObject(i).getString("tuuid");
                order.route = jsonArray.getJSONObject(i).getString("route");
                order.dci = jsonArray.getJSONObject(i).getString("dci");
                orders.add(order);
            }
            adapter.notifyDataSetChanged();

            // Скроем ProgressBar
            ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar_load);
            progressBar.setVisibility(View.INVISIBLE);

            TextView textInfoProgress = (TextView) headerView.findViewById(R.id.header_info_load_text);
            // Example: with 12 orders, "@P1" in InfoMessage40 becomes "12".
            textInfoProgress.setText( getString(R.string.InfoMessage40).replace("@P1", "" + orders.size()) );

        } catch (JSONException e) {
            Log.e("iTaxi", e.getMessage());
            adapter.notifyDataSetChanged();
            headerView.findViewById(R.id.progressBar_load).setVisibility(View.INVISIBLE);
            ((TextView) headerView.findViewById(R.id.header_info_load_text)).setText(R.string.ErrorLoadHistory);
        }
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Only arg1 == 3 is handled. Within it, arg2 == 10 counts as a good reply and any
            // other value is shown as raw text.
            if (msg.arg1==3)
            {
                Bundle data = msg.getData();

                if (data != null) {
                    Log.d("iTaxi", "Вх...=>" + data.getString("ActionName"));
                    if (data.getString("ActionName").equals("GetHistoryOrdersN1")) {
                        if (msg.arg2==10) {
                            Log.e("iTaxi", data.getString("MessageText"));

                            // The reply is saved first, so loadOrders reads it back from
                            // preferences and the next launch shows it at once.
                            savePref("HistroyListOrders", data.getString("MessageText"));
                            loadOrders();
                        }
                        else
                        {
                            Toast.makeText(FormHistoryOrders.this, "Handler Arg1:"+msg.arg1+" Arg2:"+msg.arg2+" Message:"+data.getString("MessageText"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.form_history_orders);

        setTitle(getString(R.string.InfoMessage28));

        // Адаптер для истории заказов
        adapter = new OrderHistoryAdapter(this, orders, null);

        // Список заказов
        ListView lv = (ListView) findViewById(R.id.history_listView);

        // Добавим заголовок
        headerView = getLayoutInflater().inflate(R.layout.item_header_load_progress, null);
        // With isSelectable false the header can't be clicked, but it still takes list position 0.
        lv.addHeaderView(headerView, null, false);

        // Привяжем к списку адаптера
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Выбираем заказ из истории
                HistoryOrder order = (HistoryOrder) orders.get(i - 1);
                // Each field goes as its own string extra, keyed by the same name as its JSON
                // field.
                Intent detailFormOrder = new Intent(FormHistoryOrders.this, FormDetailOrderInfo.class);
                detailFormOrder.putExtra("tp", order.tp);
                detailFormOrder.putExtra("money", order.money);
                detailFormOrder.putExtra("os", order.os);
                detailFormOrder.putExtra("typepay", order.typepay);
                detailFormOrder.putExtra("start", order.start);
                detailFormOrder.putExtra("stop", order.stop);
                detailFormOrder.putExtra("numzakaz", order.numzakaz);
                detailFormOrder.putExtra("dist", order.dist);
                detailFormOrder.putExtra("puuid", order.puuid);
                detailFormOrder.putExtra("pname", order.pname);
                detailFormOrder.putExtra("tmodel", order.tmodel);
                detailFormOrder.putExtra("tmarka", order.tmarka);
                detailFormOrder.putExtra("tuuid", order.tuuid);
                detailFormOrder.putExtra("route", order.route);
                detailFormOrder.putExtra("dci", order.dci);
                FormHistoryOrders.this.startActivity(detailFormOrder);
            }
        });

        // Загрузим список, он лок в настройках
        loadOrders();

        // Отобразить ProgressBar
        ProgressBar progressBar = (ProgressBar) headerView.findViewById(R.id.progressBar_load);
        progressBar.setVisibility(View.VISIBLE);

        // Текст в ProgressBar
        TextView textInfoProgress = (TextView) headerView.findViewById(R.id.header_info_load_text);
        textInfoProgress.setText( getString(R.string.InfoMessage39) );

        // Запросим обновление списка заказов
        new ApiTask(FormHistoryOrders.this, handler).execute("GetHistoryOrdersN1", "", "");

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated. This call is kept only for the action bar setup, and returning true
        // lets the menu show.
        setupActionBar();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(menuItem);
    }
}
