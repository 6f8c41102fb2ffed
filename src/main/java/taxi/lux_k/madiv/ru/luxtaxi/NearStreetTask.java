/*
 * Looks up the street nearest to a pair of coordinates on an AsyncTask background thread and
 * passes the server reply to a Messenger. doInBackground turns its arguments into a String array,
 * and runCommand dispatches on the first element. For FindNearStreet it calls queryNearStreet up
 * to three times. queryNearStreet builds a GET URL from the coordinates and the lang_street
 * preference, reads the whole body and hands it to sendResult. The body reaches the caller only in
 * that message; runCommand itself returns a short status string.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class NearStreetTask extends AsyncTask {

    private Context context = null;
    private String appId = "";
    /**
     * Receives every FindNearStreet reply in sendResult, which calls send on it without a null
     * check.
     */
    private Messenger replyMessenger;

    public NearStreetTask(Context _context, Messenger messenger) {
        super();
        replyMessenger = messenger;
        context = _context;
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Выполняет запрос близлежащей улицы по координатам
     * @param latitude Широта
     * @param longitude Долгота
     * @param uuid Идентификатор запроса
     * @return true в случае успеха
     */
    private Boolean queryNearStreet(String latitude, String longitude, String uuid) {
        Boolean res = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to "RU" when the key is absent. TMainClassApp.onCreate stores "en" here on
        // devices whose locale country is not RU.
        String language = prefs.getString("lang_street", "RU");
        // For example, latitude "55.75" and longitude "37.61" give
        // .../api_m/FindNearStreet/?latlng=55.75,37.61&sensor=true&language=RU&APPID= followed by
        // appId.
        String http = AppConfig.siteApiUrl + "/api_m/FindNearStreet/?latlng="
                      + latitude + "," + longitude + "&sensor=true&language=" + language + "&APPID=" + appId;
        http = http.replace(" ", "%20");
        URL url;
        Log.e("iTaxi", "HTTP:" + http);
        StringBuffer chaine = new StringBuffer();
        try {
            url = new URL(http);
        } catch (MalformedURLException e2) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Each attempt can wait up to 7 s to connect and up to 7 s on each read.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setDoOutput(false);       //не пишем на сервер.
            connection.setDoInput(true);
            connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            // The request is sent here. A network error throws into the outer catch, which
            // disconnects and returns false, so runCommand tries again.
            int responseCode = connection.getResponseCode();
            // On any other status nothing is read. The empty buffer is still sent below and true
            // is returned, so no retry follows.
            if(responseCode == HttpURLConnection.HTTP_OK){
                String line;
                BufferedReader br=null;
                try {
                    br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    while ((line=br.readLine()) != null) {
                        chaine.append(line);
                    }
                }
                catch (IOException e) {
                    // A read error disconnects and returns false, and the result is not sent.
                    connection.disconnect();
                    return false;
                }
                finally {
                    // If closing fails, the method returns false even after a full read, and no
                    // result is sent.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            return false;
                        }
                    }
                }
                Log.d("iTaxi",chaine.toString());
            }
            connection.disconnect();
        } catch (Exception ex) {
            if (connection != null) connection.disconnect();
            return false;
        }
        /**
         * Передаём ответ сервера получателю
         */
        Log.e("iTaxi", "<<"+uuid+"<<" + chaine.toString());
        // Sent only after the connection is closed. It carries the caller's uuid back together
        // with the body.
        sendResult(2, "FindNearStreet", chaine.toString(), uuid);
        res = true;
        return res;
    }

    private Boolean registerStreet(String latitude, String longitude, String street_name, String rand_num) {
        return false;
    }

    protected String runCommand(String... command) {
        String res = "";
        Boolean succeeded = false;
        try {
            Log.d("iTaxi", "EXEC " + command[0]);
            if (command[0].equals("FindNearStreet")) {
                Log.d("iTaxi", "FindNear 0");
                // Makes up to three attempts with a 1 s pause after each failure, including the
                // last. Three failures therefore add about 3 s before the error text is returned.
                for (int i = 3; i > 0; i--) {
                    // A four-element command passes its uuid; any other length sends an empty
                    // uuid. Fewer than three elements throws, and the catch below logs it before
                    // control falls through to the next check.
                    if (command.length == 4)
                    {
                        Log.d("iTaxi", "FindNear 0_1");
                        succeeded = queryNearStreet(command[1], command[2], command[3]);
                        if (succeeded) return "OK";
                    }
                    else
                    {
                        Log.d("iTaxi", "FindNear 0_2");
                        if (queryNearStreet(command[1], command[2], "")) return "OK";
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return "Ошибка поиска";
            }
        } catch (Exception ex) {
            Log.d("iTaxi", "Ошибка FindNearStreet:"+ex.getMessage());
        }
        // This command reads elements 1 to 4 (latitude, longitude, street name and a number), so
        // it needs five elements. It uses the same three-try loop.
        if (command[0].equals("FindLatLongStreetNum")) {
            for (int i = 3; i > 0; i--) {
                if (registerStreet(command[1], command[2], command[3], command[4])) return "OK регистрация";
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return "Ошибка регистрации";
        }
        return res;
    }

    /**
     * Packs a reply into a Message with what 2, arg1 3 and arg2 set to taskType. The text, action
     * name and uuid go in a Bundle. If the send fails, the stack trace is printed and the reply is
     * dropped.
     */
    protected void sendResult(int taskType, String command, String commandResult, String uuid) {
        /**
         * Отправляем результат через Messenger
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

    @Override
    protected void onPreExecute() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
        // execute() must be called with String arguments. Other types throw an
        // ArrayStoreException here.
        return runCommand(java.util.Arrays.copyOf(params, params.length, String[].class));
    }
}
