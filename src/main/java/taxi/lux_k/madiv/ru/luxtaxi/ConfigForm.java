/*
 * Builds the settings screen in code: an alarm category with a vibration checkbox and a ringtone
 * picker, and a language category with the app language and, when AppConfig.showLangStreets is 1,
 * a street-name language. Each preference persists its value under its key (AlarmVibro,
 * AlarmSound, lang, lang_street) through the activity's PreferenceManager. In onCreate a toolbar
 * is inserted above the list; its navigation button, like the action-bar Up item, closes the
 * screen.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import ru.madiv.salam.taxi.R;

public class ConfigForm extends PreferenceActivity {

public void setupActionBar() {
    ActionBar ab = getActionBar();
    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    ab.setDisplayShowTitleEnabled(true);
    ab.setHomeButtonEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Climbs three parents from the framework's list view to reach the LinearLayout around the
        // preference list; this depends on PreferenceActivity's own view nesting, and the cast
        // fails if that nesting differs.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();

        Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
        // Index 0 places the toolbar above the list inside that layout.
        root.addView(bar, 0); // insert at top

        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A fresh empty screen is installed first so the categories below have a root to attach
        // to.
        PreferenceScreen preferenceScreen = getPreferenceManager()
                .createPreferenceScreen(this);
        setPreferenceScreen(preferenceScreen);

        setTitle(R.string.MainMenu5);

        PreferenceCategory alarmPref = new PreferenceCategory(this);
        alarmPref.setKey("categ1");
        alarmPref.setTitle(R.string.AlarmPref);
        alarmPref.setSummary(R.string.AlarmPref);
        preferenceScreen.addPreference(alarmPref);

        CheckBoxPreference VibroAlarm = new CheckBoxPreference(this);
        // The default true applies only while nothing is stored under AlarmVibro.
        VibroAlarm.setDefaultValue(true);
        VibroAlarm.setKey("AlarmVibro");
        VibroAlarm.setTitle(R.string.VibroPref);
        alarmPref.addPreference(VibroAlarm);
        // The checkbox has already toggled when this listener runs, so the 200 ms vibration plays
        // only when the option is switched on; returning false keeps the normal click handling.
        VibroAlarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                CheckBoxPreference Vibro = (CheckBoxPreference) p;
                if (Vibro.isChecked()) {
                    Vibrator v = (Vibrator) (getSystemService(Context.VIBRATOR_SERVICE));
                    v.vibrate(200);
                }
                return false;
            }
        });

        RingtonePreference SoundAlarm = new RingtonePreference(this);
        SoundAlarm.setKey("AlarmSound");
        // setShowSilent adds a silent entry to the picker; the stored default is the literal
        // "Silent" rather than a ringtone URI.
        SoundAlarm.setShowSilent(true);
        SoundAlarm.setDefaultValue("Silent");
        SoundAlarm.setTitle(R.string.SoundPref);
        alarmPref.addPreference(SoundAlarm);


        PreferenceCategory langPref = new PreferenceCategory(this);
        langPref.setKey("categ5");
        langPref.setTitle(R.string.LangTitle);
        preferenceScreen.addPreference(langPref);

        ListPreference LangListPref = new ListPreference(this);
        LangListPref.setKey("lang");
        LangListPref.setTitle(R.string.LangDialogTitle);
        // entries and entryValues are parallel: the name at index i stores the value at index i,
        // e.g. "Russian" stores "ru"; "default" is preset while nothing is saved.
        CharSequence[] entries = {"Default", "English", "Russian", "Chinese","Azerbaijani"};
        CharSequence[] entryValues = {"default", "en", "ru", "zh","az"};
        LangListPref.setDefaultValue("default");
        LangListPref.setEntries(entries);
        LangListPref.setEntryValues(entryValues);
        langPref.addPreference(LangListPref);

        // Any value other than 1 leaves the street-name language list out of the screen.
        if(AppConfig.showLangStreets==1) {
            ListPreference StreetsLangListPref = new ListPreference(this);
            StreetsLangListPref.setKey("lang_street");
            StreetsLangListPref.setTitle(R.string.Lang_street);
            CharSequence[] s_entries = {"Russian", "English"};
            CharSequence[] s_entryValues = {"ru", "en"};
            StreetsLangListPref.setDefaultValue("ru");
            StreetsLangListPref.setEntries(s_entries);
            StreetsLangListPref.setEntryValues(s_entryValues);
            langPref.addPreference(StreetsLangListPref);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
