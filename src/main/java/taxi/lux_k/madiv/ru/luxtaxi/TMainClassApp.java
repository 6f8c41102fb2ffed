/*
 * Sets up the application process. It parses client data and tariffs from an XML string kept in
 * preferences, loads AppConfig, and applies the interface language stored under "lang". onCreate
 * parses the XML first, then registers prefListener and applies the saved language. The same
 * locale switch is repeated by the listener after preference changes and by onConfigurationChanged
 * after system configuration changes. The parsed tariffs list is a public field that loadTariffXml
 * refills and getTariffName searches.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Основной класс приложения.
 */
public class TMainClassApp extends Application {
    /** Сохранённые настройки приложения */
    private SharedPreferences prefs;
    /**
     * Объект, для работы с Локализацией
     */
    private Locale locale;
    /**
     * Выбранный язык интерфейса
     */
    private String language;

    /**
     * Сохранение различных настроек в приватном файле приложения
     *
     * @param param_name имя параметра
     * @param param_value значение параметра
     */
    private void saveSetting(String param_name, String param_value) {
        // Writes to the default preferences, the same store loadTariffXml reads. commit writes
        // synchronously, and once prefListener is registered, each changed value also triggers it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(param_name, param_value);
        editor.commit();
    }

    /** Список тарифов, загруженных из XML. */
    public ArrayList<Tariff> tariffs = new ArrayList<Tariff>();

    /**
     * Получает наименование тарифа по его UUID
     *
     * @param tariff_uuid UUID тарифа
     * @return Наименование тарифа
     */
    public String getTariffName(String tariff_uuid) {
        // Linear search that returns the name of the first tariff whose uuid matches. No match,
        // including a null argument, gives an empty string.
        for (int i = 0; i < tariffs.size(); i++)
            if (tariffs.get(i).uuid.equals(tariff_uuid))
                return tariffs.get(i).name;
        return "";
    }

    /**
     * Разбирает сохранённый в настройках XML с данными клиента и тарифами.
     */
    public void loadTariffXml() {
        try {
            InputSource inputSrc = new InputSource();
            Document doc;   //разобранный XML
            // An empty or missing tariff_xml leaves both tariffs and the saved settings untouched.
            String xml = PreferenceManager.getDefaultSharedPreferences(this).getString("tariff_xml", "");
            if (!xml.equals("")) {
                inputSrc.setCharacterStream(new StringReader(xml));
                try {
                    // A parse error returns here, before tariffs.clear(), so the previous list is
                    // kept.
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSrc);
                } catch (SAXException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                    return;
                }
                Element docEle = doc.getDocumentElement();
                NodeList nl = docEle.getChildNodes();
                // Cleared before the Command check, so a document whose root Command attribute is
                // not GetMyInfo leaves an empty list.
                tariffs.clear();
                if (docEle.getAttribute("Command").equals("GetMyInfo")) {
                    // Only direct children of the root are examined. Each known element name
                    // copies its text into the preference of the matching key, and a repeated
                    // element overwrites the earlier value.
                    for (int i = 0; i < nl.getLength(); i++) {
                        Node el = nl.item(i);
                        if (el.getNodeName().equals("f")) saveSetting("client_lastname", el.getTextContent());
                        if (el.getNodeName().equals("i")) saveSetting("client_name", el.getTextContent());
                        if (el.getNodeName().equals("email")) saveSetting("email", el.getTextContent());
                        if (el.getNodeName().equals("comment")) saveSetting("client_comment", el.getTextContent());
                        if (el.getNodeName().equals("phone")) saveSetting("client_phone", el.getTextContent());
                        if (el.getNodeName().equals("uuid_org")) saveSetting("uuid_org", el.getTextContent());
                        if (el.getNodeName().equals("org_name")) saveSetting("org_name", el.getTextContent());
                        if (el.getNodeName().equals("bonus")) saveSetting("bonus", el.getTextContent());
                        if (el.getNodeName().equals("tariffs")) {
                            // Every child node of tariffs is read as a tariff with uuid and name
                            // attributes. A text node between elements, or a missing attribute,
                            // throws, and the outer catch ends the parse with only the tariffs
                            // added so far.
                            for (int ti = 0; ti < el.getChildNodes().getLength(); ti++) {
                                Tariff tariff = new Tariff();
                                Node tEl = el.getChildNodes().item(ti);
                                tariff.uuid = tEl.getAttributes().getNamedItem("uuid").getNodeValue();
                                tariff.name = tEl.getAttributes().getNamedItem("name").getNodeValue();
                                for (int i1 = 0; i1 < tEl.getChildNodes().getLength(); i1++) {
                                    Node tEl2 = tEl.getChildNodes().item(i1);
                                    if (tEl2.getNodeName().equals("comment"))
                                        tariff.comment = tEl2.getTextContent();
                                    if (tEl2.getNodeName().equals("type_pays")) {
                                        // Each child of type_pays must carry name and sys_name
                                        // attributes, under the same rule.
                                        for (int i2 = 0; i2 < tEl2.getChildNodes().getLength(); i2++)    {  //type_pays
                                            Node pEl = tEl2.getChildNodes().item(i2);
                                            PayOption payOpt = new PayOption();
                                            payOpt.name = pEl.getAttributes().getNamedItem("name").getNodeValue();
                                            payOpt.sysName = pEl.getAttributes().getNamedItem("sys_name").getNodeValue();
                                            tariff.paymentTypes.add(payOpt);
                                        }
                                    }
                                    if (tEl2.getNodeName().equals("equips")) {
                                        for (int i2 = 0; i2 < tEl2.getChildNodes().getLength(); i2++)    {  //equips
                                            Node pEl = tEl2.getChildNodes().item(i2);
                                            ListEntry eqItem = new ListEntry();
                                            eqItem.id = pEl.getAttributes().getNamedItem("id").getNodeValue();
                                            eqItem.name = pEl.getAttributes().getNamedItem("name").getNodeValue();
                                            // The money attribute must parse as a double; for
                                            // example, "150" gives 150.0. Anything else throws
                                            // NumberFormatException, which ends the parse through
                                            // the outer catch.
                                            eqItem.amount = Double.parseDouble(pEl.getAttributes().getNamedItem("money").getNodeValue());
                                            tariff.equipments.add(eqItem);
                                        }
                                    }
                                }
                                // A tariff is added only after all its children are read, so one
                                // that fails midway is not in the list.
                                tariffs.add(tariff);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any runtime failure during the parse is only logged; tariffs keeps whatever was
            // added before it.
            Log.d("iTaxi", "JSON :"+ex.getMessage());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the attached base context, so it follows super.attachBaseContext.
        // It runs before onCreate, so classes from secondary dex files are available there.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Восстанавливает выбранную локаль при смене конфигурации.
     * @param newConfig Объект, содержащий текущую конфигурацию телефона, язык....
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change puts the system locale back on the resources, so the chosen
        // language is applied again afterwards. "default" keeps the system locale.
        super.onConfigurationChanged(newConfig);
        if (language.equals("default"))
            return;
        try {
            // Меняем локаль
            locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Pushes a configuration carrying the chosen locale into the base context's resources.
            // Any failure is only logged.
            getBaseContext().getResources().updateConfiguration(config, null);
        }
        catch (Exception e) {
            Log.d("iTaxi", e.getMessage());
        }
    }

    /**
     * Применяет выбранный язык при изменении настроек.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences
            .OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d("iTaxi", "Изменили настройки "+key);
            // Every preference change, whatever its key, rereads "lang". The values "default" and
            // "ru" leave the current locale as it is.
            language = prefs.getString("lang", "default");
            if (!language.equals("default") && !language.equals("ru")){
                // Меняем локаль
                locale = new Locale(language);
                Locale.setDefault(locale);
                Configuration config = new Configuration();
                config.locale = locale;
                getBaseContext().getResources().updateConfiguration(config, null);
            }
        }
    };

    @Override
    public void onCreate() {
        // Runs before super.onCreate and before prefListener is registered, so the settings it
        // saves trigger no listener.
        loadTariffXml();

        super.onCreate();

        /**
         * Загружаем параметры приложения
         */
        AppConfig.getInstance().loadParams(this);
        // Локализация
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        language = prefs.getString("lang", "default");
        // lang_street becomes "en" only while it is still empty and the device locale's country is
        // not RU. Otherwise NearStreetTask falls back to "RU".
        if ((prefs.getString("lang_street","").equals("")) && (!getResources().getConfiguration().locale.getCountry().equals("RU"))) {
            prefs.edit().putString("lang_street","en").commit();
        }
        // Same locale switch as prefListener, applied at startup for any saved language other than
        // "default" and "ru".
        if (!language.equals("default") && !language.equals("ru")){
            // Меняем локаль
            locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, null);
        }
    }
}
