/*
 * Runs one server command on a background thread and hands the reply to the handler on the main
 * thread. doInBackground reads the client ids and language from the default shared preferences and
 * sends them with the arguments as a form-encoded POST. It fills a Message that starts out marked
 * as failed and is marked as succeeded only when the server answers HTTP 200. onPostExecute then
 * delivers that Message.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Команда серверу: execute(команда, P1..Pn) шлёт POST на AppConfig.siteApiUrl + "/api_m/" +
 * команда + "/" с APPID, UUID_Client, UUID_Tmp, lang и аргументами P1..Pn. Ответ уходит в handler
 * (если он есть) в главном потоке: what 2, arg1 3, ActionName - команда, MessageText - тело
 * ответа и arg2 10 при HTTP 200, иначе arg2 2 и текст ошибки.
 */
public class ApiTask extends AsyncTask<String, Void, Message> {
    /**
     * Used only in the background to read the default shared preferences. If handler is null, the
     * reply is dropped.
     */
    private Context context = null;
    private Handler handler = null;

    public ApiTask(Context context, Handler handler) {
        super();
        this.context = context;
        this.handler = handler;
    }

    @Override
    protected Message doInBackground(String... params) {
        // The message is preset to the failure code, arg2 2. Every exception path and every
        // non-200 path therefore returns failure without further setup.
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = 2;
        Bundle data = new Bundle();
        // params must hold at least the command. It is read before the try, so an empty array
        // throws here instead of producing an error reply.
        data.putString("ActionName", params[0]);
        String result;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Every value is URL-encoded. lang falls back to RU and the two ids fall back to
            // empty.
            String body = "APPID=" + URLEncoder.encode(AppConfig.appId, "UTF-8") +
                    "&UUID_Client=" + URLEncoder.encode(sp.getString("UUID_Client", ""), "UTF-8") +
                    "&UUID_Tmp=" + URLEncoder.encode(sp.getString("UUID_Tmp", ""), "UTF-8") +
                    "&lang=" + URLEncoder.encode(sp.getString("lang", "RU"), "UTF-8");
            // Argument numbering follows the array index, so execute("X", "a", "b") adds
            // &P1=a&P2=b. A null argument makes encode throw, which ends in the connection error
            // text.
            for (int i = 1; i < params.length; i++)
                body += "&P" + i + "=" + URLEncoder.encode(params[i], "UTF-8");

            // The command goes into the path as it is, without encoding.
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.siteApiUrl + "/api_m/" + params[0] + "/").openConnection();
            connection.setRequestMethod("POST");
            // Both limits are 10 s. A timeout raises an exception and ends up in the catch block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");

            OutputStream os = connection.getOutputStream();
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            wr.write(body);
            wr.close();

            // getResponseCode sends the request that the closed writer has flushed, then waits for
            // the status.
            int httpResult = connection.getResponseCode();
            if (httpResult == HttpURLConnection.HTTP_OK) {
                StringBuilder reply = new StringBuilder();
                Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                char[] buf = new char[4096];
                int n;
                while ((n = reader.read(buf)) > 0) reply.append(buf, 0, n);
                reader.close();
                result = reply.toString();
                msg.arg2 = 10;
            } else {
                // arg2 stays 2 here, and the text holds the status code and the reason phrase.
                result = "Ошибка сервера: " + httpResult + " " + connection.getResponseMessage();
            }
            connection.disconnect();
        } catch (Exception e) {
            // Logs under the tag iTaxi with the command name. The user sees only a general
            // connection message.
            Log.e("iTaxi", params[0] + ": " + e);
            result = "Ошибка подключения.\nПроверте интернет соединение.";
        }
        data.putString("MessageText", result);
        msg.setData(data);
        return msg;
    }

    @Override
    protected void onPostExecute(Message msg) {
        // AsyncTask calls this on the main thread, and only if the task was not cancelled.
        if (handler != null) handler.sendMessage(msg);
    }
}
