/*
 * Shows an About screen with two HTML-formatted blocks: a descriptive text taken from string
 * resources, and a developer block built in code that ends with the installed app's version name.
 * The action bar is set up when the options menu is created, and its Up button closes the screen.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import ru.madiv.salam.taxi.R;

public class AboutProgram extends AppCompatActivity {

    /**
     * Reads versionName of this app's own package; the literal fallback is returned only when the
     * package manager cannot find that package.
     */
    private String getAppVersion(){
        String Version = "ErrorPackage";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
             Version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return Version;
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_about_program);
        setTitle(R.string.AboutProgram);
        String AboutTaxi=getResources().getString(R.string.AboutTaxi);
        // Built as HTML so that Html.fromHtml below renders the bold heading and the br line
        // breaks; the version read at screen creation is appended last.
        String AboutProgramName="<b>Разработанно компанией Пример</b><br>" +
                "Сайт http://taxisoft.example<br>" +
                "E-Mail mail@taxisoft.example.<br>" +
                "Версия программы "+getAppVersion();
        TextView about_into1=(TextView) findViewById(R.id.about_into1);
        about_into1.setText(Html.fromHtml(AboutTaxi));
        TextView about_into3=(TextView) findViewById(R.id.about_into3);
        about_into3.setText(Html.fromHtml(AboutProgramName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Up navigation is enabled here rather than in onCreate; returning true lets the options
        // menu be shown.
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
