package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StreetFinder {

    private Context context = null;
    private String appId = "";
    private Messenger replyMessenger;
    /**
     * Координаты и uuid запроса приходят из вызывающего метода
     */
    String latitude = "";
    String longitude = "";
    String uuid = "";
    String street = "";

    public StreetFinder(Context _context, Messenger messenger) {
        super();
        replyMessenger = messenger;
        context = _context;
    }

    /**
     * Функция вызывается из нитки и выполняет запрос на сервер для получения лучшей улицы по координатным данным
     *
     * @param latitude Широта
     * @param longitude Долгота
     * @param uuid Идентификатор запроса
     * @return true в случае успеха
     */
    private Boolean fetchNearStreet(String latitude, String longitude, String uuid) {
        Boolean res = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String language = prefs.getString("lang_street", "RU");
        // Получаем http адрес сервера, на котором можем получить лучшую улицу по координатам
        String http = AppConfig.siteApiUrl + "/api_m/FindNearStreet/?latlng="
                + latitude + "," + longitude + "&sensor=true&language=" + language + "&APPID=" + appId;
        // Кодируем пробелы
        http = http.replace(" ", "%20");
        URL url;
        StringBuffer chaine = new StringBuffer();
        // Получаем URL по полученному http
        try {
            url = new URL(http);
        } catch (MalformedURLException e2) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // 10 s each for connect and read. Unlike NearStreetTask, there is a single attempt
            // with no retry.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Не пишем на сервер.
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            int responseCode = connection.getResponseCode();
            // A non-200 response leaves the body empty, and that empty text is still sent below.
            if(responseCode == HttpURLConnection.HTTP_OK){
                String line;
                BufferedReader br=null;
                try {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    // Читаем построчно в "buffer"
                    while ((line=br.readLine()) != null) {
                        chaine.append(line);
                    }
                }
                catch (IOException e) {
                    connection.disconnect();
                    return false;
                }
                finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }
                Log.d("iTaxi", chaine.toString());
            }
            connection.disconnect();
        } catch (Exception ex) {
            if (connection != null) connection.disconnect();
            return false;
        }
        // The result is sent only when the request finished without an exception. On every failure
        // path nothing is sent.
        res = true;
        sendResult(2, "FindNearStreet", chaine.toString(), uuid);
        return res;
    }

    protected void sendResult(int taskType, String command, String commandResult, String uuid) {
        /**
         * Отправляем результат выполнения метода
         */
        Message sendMsg = new Message();
        sendMsg.what = 2;
        sendMsg.arg1 = 3;
        sendMsg.arg2 = taskType;
        Bundle data = new Bundle();
        data.putString("MessageText", commandResult);
        data.putString("ActionName", command);
        data.putString("uuid", uuid);
        sendMsg.setData(data);

        try {
            replyMessenger.send(sendMsg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The arguments are copied into fields; the background thread gets this call's own arguments,
     * so a second call before it starts does not change them.
     */
    public void startFetch(String _latitude, String _longitude, String _uuid) {
        /**
         * Сохраняем параметры для метода, вызываемого из нитки.
         */
        latitude = _latitude;
        longitude = _longitude;
        uuid = _uuid;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fetchNearStreet(_latitude, _longitude, _uuid);
            }
        };
        // Returns at once. The reply arrives later through replyMessenger.
        new Thread(runnable).start();
    }
}
