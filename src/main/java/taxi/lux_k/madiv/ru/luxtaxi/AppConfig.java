package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.res.Resources;

import ru.madiv.salam.taxi.R;

/**
 * Параметры приложения. Значения поставляются в res/values/config.xml, loadParams читает их
 * один раз при старте приложения (TMainClassApp.onCreate).
 */
public class AppConfig {
    /** Идентификатор приложения для сервера (APPID) */
    public static String appId = "";
    /** Страна по умолчанию (код в нижнем регистре), когда сеть её не сообщает */
    public static String country = "";
    /** Координаты по умолчанию, строкой */
    public static String defaultLatitude = "0";
    public static String defaultLongitude = "0";
    /** 0 - пункт меню с картами есть, когда тариф принимает карты */
    public static int disableCardPay = 0;
    /** 1 - вход организации обязателен */
    public static int endpointMode = 0;
    /** 1 - скрыть строку тарифа на форме заказа */
    public static int hideTarrifsMainButton = 0;
    /** 1 - скрыть строку типа оплаты на форме заказа */
    public static int hideTypePayButton = 0;
    /** Сколько минут добавить к ближайшему времени подачи */
    public static int incMinuteBookingTime = 0;
    /** Sender ID для GCM */
    public static String senderId = "";
    /** 1 - в настройках есть выбор языка улиц */
    public static int showLangStreets = 0;
    /** 1 - первый экран - карта (StreetFindFragment) */
    public static int showStartMap = 0;
    /** Адрес сервера, к нему добавляется /api_m/ */
    public static String siteApiUrl = "";
    /** 1 - при старте спросить телефон */
    public static int startAutorization = 0;
    /** Телефон диспетчерской */
    public static String phoneDial = "";

    private static AppConfig instance = null;

    public static AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    public void loadParams(Context context) {
        Resources res = context.getResources();
        appId = res.getString(R.string.config_app_id);
        country = res.getString(R.string.config_country);
        defaultLatitude = res.getString(R.string.config_default_latitude);
        defaultLongitude = res.getString(R.string.config_default_longitude);
        disableCardPay = res.getInteger(R.integer.config_disable_card_pay);
        endpointMode = res.getInteger(R.integer.config_endpoint_mode);
        hideTarrifsMainButton = res.getInteger(R.integer.config_hide_tarrifs_main_button);
        hideTypePayButton = res.getInteger(R.integer.config_hide_type_pay_button);
        incMinuteBookingTime = res.getInteger(R.integer.config_inc_minute_booking_time);
        senderId = res.getString(R.string.config_sender_id);
        showLangStreets = res.getInteger(R.integer.config_show_lang_streets);
        showStartMap = res.getInteger(R.integer.config_show_start_map);
        siteApiUrl = res.getString(R.string.config_site_api_url);
        startAutorization = res.getInteger(R.integer.config_start_autorization);
        phoneDial = res.getString(R.string.config_phone_dial);
    }
}
