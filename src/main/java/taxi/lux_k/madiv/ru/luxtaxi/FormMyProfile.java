package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ru.madiv.salam.taxi.R;

/**
 * Shows the client profile stored in preferences. A good GetMyInfo reply is stored there
 * (MainActivity.saveMyInfo) and then drawn.
 */
public class FormMyProfile extends AppCompatActivity {
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.InfoMessage27);
    }

    // Отоброзить на экране данные профиля клиента
    private void fillProfile()
    {
        // Загрузить настройки
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Если это физ или юр лицо
        TextView t_type_client = (TextView) findViewById(R.id.type_client);
        // Each view is null-checked, so a layout may leave out any of these fields.
        if (t_type_client != null)
        {
            // An empty uuid_org clears the type label. It also makes the next field show
            // InfoMessage34 in place of the organisation name.
            if (prefs.getString("uuid_org","").equals(""))
                t_type_client.setText("");
            else
                t_type_client.setText(getString(R.string.InfoMessage33));
        }

        // Выведем полное название организации
        TextView t_full_org = (TextView) findViewById(R.id.full_org_name);
        if (t_full_org != null)
        {
            if (prefs.getString("uuid_org","").equals(""))
                t_full_org.setText(getString(R.string.InfoMessage34));
            else
                t_full_org.setText( prefs.getString("org_name","") );
        }

        // Имя
        TextView t_client_name = (TextView) findViewById(R.id.client_name);
        if (t_client_name != null)
            t_client_name.setText( prefs.getString("client_name","") );

        // Фамилия
        TextView t_client_lastname = (TextView) findViewById(R.id.client_lastname);
        if (t_client_lastname != null)
            t_client_lastname.setText( prefs.getString("client_lastname","") );

        // E-Mail
        TextView t_email = (TextView) findViewById(R.id.email);
        if (t_email != null)
            t_email.setText( prefs.getString("email","") );

        // Телефон
        TextView t_phone = (TextView) findViewById(R.id.client_phone);
        if (t_phone != null)
            t_phone.setText( prefs.getString("client_phone","") );

        // Комменарий
        TextView t_comment = (TextView) findViewById(R.id.client_comment);
        if (t_comment != null)
            t_comment.setText( prefs.getString("client_comment","") );
    }

    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1==3)
            {
                Bundle bundle = msg.getData();

                if (bundle != null) {
                    if (bundle.getString("ActionName").equals("GetMyInfo")) {
                        // Other arg2 values are ignored, and the profile already drawn from
                        // preferences stays on screen.
                        if (msg.arg2==10) {
                            MainActivity.saveMyInfo(FormMyProfile.this, bundle.getString("MessageText"));
                            // Заполняем данные профиля
                            fillProfile();
                        }
                    }
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_profile);

        // fillProfile runs before the request, so stored data shows at once even if the server
        // never answers.
        setTitle(getString(R.string.InfoMessage27));

        // Заполняем данные профиля
        fillProfile();

        // Синхронизируем профиль
        new ApiTask(FormMyProfile.this, handler).execute("GetMyInfo");

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
