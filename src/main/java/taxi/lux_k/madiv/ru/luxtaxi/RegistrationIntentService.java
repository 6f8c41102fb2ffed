/*
 * Obtains a GCM registration token on a worker thread, posts it to the app server with the stored
 * client UUID, and subscribes the token to every topic in TOPICS. onHandleIntent runs getToken,
 * updateToken and subscribeTopics in that order, then sets the sentTokenToServer preference. An
 * exception at any step is logged and skips the steps after it, including setting that flag.
 * postToken sends a URL-encoded form POST with short timeouts and reports the outcome as a
 * boolean.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

//--------------------------------------------------------------------------
//Сервис для регистрации данных
//--------------------------------------------------------------------------
public class RegistrationIntentService extends IntentService
{
	//--------------------------------------------------------------------------
	//Константы класса
	//--------------------------------------------------------------------------
	private static final String[] TOPICS = {"global"};

	/**
	 * IntentService needs a worker-thread name passed to super, and this no-argument constructor
	 * lets the system create the service.
	 */
	public RegistrationIntentService()
	{
		super("iTaxi");
	}

	//--------------------------------------------------------------------------
	//Обновление token
	//--------------------------------------------------------------------------
	private void updateToken(String gcm_Token)
    {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String UUID_Client = sp.getString("UUID_Client", "");

		// With no stored UUID_Client the post is skipped, but onHandleIntent still subscribes to
		// the topics and sets the sent flag.
		if(!UUID_Client.equals(""))
        {
			postToken(gcm_Token, UUID_Client);
		}

	}

    //--------------------------------------------------------------------------
    //Отправляем сообщение на сервер о текущем токене
    //--------------------------------------------------------------------------
	private boolean postToken(String gcm_Token, String UUID_Client)
    {
		StringBuffer chaine = new StringBuffer("");
		HttpURLConnection connection = null;

		URL url = null;
		try
        {
			url = new URL(AppConfig.siteApiUrl + "/api_m/UpdateToken/");
		}
        catch (MalformedURLException e)
        {
			// A malformed base URL returns false before any connection is opened.
			return false;
		}

		try
        {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// Connecting and reading get 3000 ms each, so a slow server fails the post within
			// about 6 s in all.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");

			// Each value is URL-encoded, so the body is pure ASCII, and data.getBytes() below
			// counts the same bytes that the UTF-8 writer sends.
			String data = "UUID_Client=" + URLEncoder.encode(UUID_Client, "UTF-8");
			data += "&APPID="+ URLEncoder.encode(AppConfig.appId, "UTF-8");
			data += "&Token="+ URLEncoder.encode(gcm_Token, "UTF-8");

			connection.setRequestProperty("Content-Length",Integer.toString(data.getBytes().length));

			OutputStream os = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(data);
			writer.flush();
			writer.close();
			os.close();

			int responseCode=connection.getResponseCode();
			// Only a 200 reply has its body read and logged; any other status code still reaches
			// return true.
			if (responseCode == HttpURLConnection.HTTP_OK)
            {
				BufferedReader reader = null;

				try
                {
					reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null)
                    {
						chaine.append(line);
					}

				} catch (IOException e) {
					// A read failure disconnects and returns false, and the finally block still
					// closes the reader before the method returns.
					connection.disconnect();
					return false;
				}
				finally
                {
					if (reader != null)
                    {
						try
                        {
							reader.close();
						}
                        catch (IOException e)
                        {
							return false;
						}
					}
				}

				Log.d("iTaxi", chaine.toString());
			}

			connection.disconnect();
			return true;

		} catch (Exception e) {
			Log.e("iTaxi", "UpdateToken: " + e);
			// connection is null here only if openConnection itself threw.
			if (connection != null) connection.disconnect();
		}

		return false;
	}


	/**
	 * Each topic becomes a /topics/<name> subscription, so TOPICS = {"global"} gives
	 * /topics/global. A failure throws IOException back to onHandleIntent.
	 */
	private void subscribeTopics(String token) throws IOException
    {
		com.google.android.gms.gcm.GcmPubSub pubSub = com.google.android.gms.gcm.GcmPubSub.getInstance(this);
		for (String topic : TOPICS)
        {
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
    {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try
        {
			Log.d("iTaxi", "Start1");

			com.google.android.gms.iid.InstanceID instanceID = com.google.android.gms.iid.InstanceID.getInstance(this);
			Log.d("iTaxi", "Start2");
			// getToken blocks on the network, which is allowed here because onHandleIntent runs on
			// the IntentService worker thread.
			String token = instanceID.getToken(AppConfig.senderId, "GCM", null);
			Log.d("iTaxi", "GCM Registration Token: " + token);

			// The flag set at the end does not depend on whether this post succeeded or was
			// skipped.
			updateToken(token);

			// Subscribe to topic channels
			subscribeTopics(token);

			// You should store a boolean that indicates whether the generated token has been
			// sent to your server. If the boolean is false, send the token to your server,
			// otherwise your server should have already received the token.
			sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
		} catch (Exception e) {
			Log.d("iTaxi", "Failed to complete token refresh"+e.getMessage());
		}

	}
}
