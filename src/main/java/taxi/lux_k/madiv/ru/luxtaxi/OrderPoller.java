/*
 * A background thread that asks the server every two seconds about the order saved in
 * OrderDatabase, for as long as keepRunning holds. Each pass first stops an alarm tone that has
 * played for more than two seconds. It then loads the order and POSTs it to ChkOrder. A "done"
 * reply is written back to the database, with an alarm when the status changed, and "err_not_find"
 * deletes the local order. The pass then reports the status and the network state and sleeps.
 * Every result reaches the UI through sendMessage, which posts Messages to the given Messenger.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

public class OrderPoller extends Thread{
    /**
     * Volatile so a false value set from another thread is seen here. The loop then ends after its
     * current pass, including any pending network wait and pause.
     */
    public volatile boolean keepRunning = true;
    private Context context = null;
    private Messenger messenger = null;
    private String response = "";
	private String serverUrl = AppConfig.siteApiUrl+"/api_m/";
	private String clientUuid = "";
	private String deviceId = "";
	/**
	 * Static, so every poller instance shares the time the last alarm started.
	 */
	private static long lastAlarmTime = 0;
	Ringtone ringtone = null;

    public OrderPoller(Messenger msg, boolean keepRunning, Context ctx) {
    	context = ctx;
    	this.keepRunning=keepRunning;
    	messenger = msg;
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = telephonyManager.getDeviceId();
    }

	/**
	 * Returns the response body on HTTP 200. On any failure or any other status code it returns
	 * "", which run treats as nothing to process. A URL error and read errors also post an error
	 * message with code 2.
	 */
	private String sendChkOrder(String uuid){
		StringBuffer chaine = new StringBuffer("");

		URL url = null;
		try {
			url = new URL(serverUrl+"ChkOrder/");
		} catch (MalformedURLException e1) {
			sendMessage(2,"UpdateRequest","Ошибка подключения.\nПроверте интернет соединение.");
			return "";
		}

		HttpURLConnection	 connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			// Each poll can block up to five seconds to connect and five to read, on top of the
			// two-second pause.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("http.protocol.content-charset", "UTF-8");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept","application/json");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Read from preferences on every request, so a changed client id is used on the next
			// poll.
			clientUuid =  sp.getString("UUID_Client","");
            String LANG = sp.getString("lang", "RU");

			// The order id is wrapped in a small XML document, which is then URL-encoded as the
			// XMLOrder form field.
			String xmlData="<Request><UUID>"+uuid+"</UUID></Request>";

			String data = "UUID_Client="+URLEncoder.encode(clientUuid, "UTF-8")+
					"&IMEA="+URLEncoder.encode(deviceId, "UTF-8")+
            "&APPID="+ URLEncoder.encode(AppConfig.appId, "UTF-8") +
            "&lang="+ URLEncoder.encode(LANG, "UTF-8") +
					"&XMLOrder=" + URLEncoder.encode(xmlData, "UTF-8");

			// Every field is URL-encoded, so the data is plain ASCII and the default-charset byte
			// count equals the UTF-8 bytes the writer sends.
			connection.setRequestProperty("Content-Length", ""+Integer.toString(data.getBytes().length));

			OutputStream os = connection.getOutputStream();
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			wr.write(data);
			wr.flush();
			wr.close();
			os.close();


		}catch(Exception e){
			if (connection != null) connection.disconnect();
			return "";
		}

		int HttpResult = 200;
		try {
			HttpResult = connection.getResponseCode();
		}catch(Exception e){
			connection.disconnect();
			return "";
		}
		// For other status codes the body is not read, and chaine stays empty.
		if(HttpResult == HttpURLConnection.HTTP_OK){
			BufferedReader reader = null;
			try{
				reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream()));
				String buf = "";
				// readLine drops line breaks, so the lines are joined without separators. This
				// does not affect JSON parsing.
				while((buf=reader.readLine())!= null){
					chaine.append(buf);
				}

			}catch(IOException e){
				sendMessage(2,"UpdateRequest","Ошибка подключения.\nПроверте интернет соединение.");
				return "";
			}catch(Exception e){
				return "";
			}finally{
				if(reader != null){
					try{
						reader.close();
					}catch(IOException e){
						sendMessage(2,"UpdateRequest","Ошибка подключения.\nПроверте интернет соединение.");
						return "";
					}
				}
			}
			Log.d("iTaxi",""+chaine.toString());
		}
		try{
			connection.disconnect();
		}catch(Exception e){
			return "";
		}
		return chaine.toString();
	}

	private void pause(int millis){
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Vibrates for 200 ms unless AlarmVibro is off (it defaults to on). It also plays the ringtone
	 * URI stored in AlarmSound unless that value is "Silent" or empty.
	 */
	private void playAlarm() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Boolean alarmVibro = sp.getBoolean("AlarmVibro",true);
        String alarmSound =  sp.getString("AlarmSound", "Silent");

        if(alarmVibro){
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        }
        Log.e("iTaxi", "AlarmSound:"+alarmSound);
        // "" is what the ringtone picker stores for "Silent".
        if(!alarmSound.equals("Silent") && !alarmSound.equals("")){
        	// Stops a tone that is still playing so that only one tone sounds at a time.
        	if(ringtone!=null)
        		ringtone.stop();
        	
			ringtone = RingtoneManager.getRingtone(context, Uri.parse(alarmSound));
			ringtone.play();
			// Recorded so that run stops the tone about two seconds later.
			lastAlarmTime = System.currentTimeMillis();
			Log.e("iTaxi", "StartPlay");
        }
    }

	/**
	 * Posts code 1 when an active network exists and code 2 with a message when none does. It
	 * returns true either way.
	 */
	public Boolean checkInternet() {
        ConnectivityManager cm = 
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);        
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();   
        if( activeNetwork != null ){
            sendMessage(1,"UpdateInternetStatus","...");
        }else{
        	sendMessage(2,"UpdateInternetStatus",context.getResources().getString(R.string.InfoMessage38));
        }
        return true;
    }
    protected void sendMessage(int code,String action,String message) {
        Message msg = new Message();
        // what=2 and arg1=3 are fixed. arg2 carries the code, which this class sets to 1 for ok, 2
        // for error and 3 for an order status.
        msg.what = 2;
        msg.arg1 = 3;
        msg.arg2 = code;

		Bundle data = new Bundle();
		data.putString("MessageText", message);
		data.putString("ActionName", action);
		msg.setData(data);

        try {
            // If the receiver is gone, the RemoteException is only printed and the message is
            // dropped.
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void run() {
    	OrderDatabase db = new OrderDatabase(context);
		String dist = "";
		String time = "";

		while(keepRunning) {

	      	// Runs at the start of each pass. With the two-second pause, a tone therefore plays
	      	// for at least about two seconds before it is stopped.
	      	if((lastAlarmTime+2000)<System.currentTimeMillis() && ringtone!=null){
        		Log.e("iTaxi", "StopPlay");
	      		ringtone.stop();
	      		ringtone=null;
        	}

        	
        	// When this yields null, the pass only checks the network and pauses.
        	Order order = db.loadOrder();
        	if(order!=null){
        		response = sendChkOrder(order.orderId);
        		if(!response.equals("")){
            		JSONObject json = null;
            		try {
            			json = new JSONObject(response);
						// If any required key is missing, json.get throws JSONException. The catch
						// below then skips the whole update and the status message.
						String result = (String) json.get("result");
						String status = "";
						if(result.equals("done")){
							status = (String) json.get("status");
							String statuscomment = (String) json.get("statuscomment");
							String extra = (String) json.get("extra");
							String lat = (String) json.get("lat");
							String lon = (String) json.get("lon");
							int beforecloseorder = json.getInt("beforecloseorder");
							float beforemoney = (float)json.getDouble("beforemoney");
							
							String urlwebmoney = json.getString("urlwebmoney");
							
							String puuid = (String) json.get("puuid");
							String dci = (String) json.get("dci");
							String route = (String) json.get("route");
							String numzakaz = (String) json.get("numzakaz");
							String pname = (String) json.get("pname");
							String tmodel = (String) json.get("tmodel");
							String tmarka = (String) json.get("tmarka");
							String phone_dial = (String) json.get("phone_dial");
                            // dist and time are optional. When they are absent, the values from an
                            // earlier poll (or "") are passed on, because both variables are
                            // declared outside the loop.
                            try {
                                dist = (String) json.get("dist");
                                time = (String) json.get("time");
                            }catch (Exception e){

                            }
            				
            				
            				// beforemoney is passed as text, so 150 becomes "150.0".
            				db.updateOrder(order.orderId, status, statuscomment, extra, lat, lon, beforecloseorder, beforemoney+"", urlwebmoney, puuid, dci, route, numzakaz, pname, tmodel, tmarka, dist, time, phone_dial);
            				// order.status is the value read before this update, so the alarm
            				// fires only on a change.
            				if(!order.status.equals(status)) {
								playAlarm();
							}

						}
						if(result.equals("err_not_find")){
	            			Log.e("iTaxi", "Заказа не найдено нужно удалить");
	            			// Removes the local order that the server no longer has.
	            			db.deleteOrder(order.orderId);
						}
						// Sent for every parsed reply. The status stays "" unless the result was
						// "done".
						sendMessage(3,"UpdateOrderStatus",status);
            		} catch (JSONException e1) {
            			Log.d("iTaxi","JSON :"+e1.getMessage());
            		}
            		
        		}
        	}
        	// Runs on every pass, even when there is no order.
        	checkInternet();
        	// An interrupt during the pause is only printed, and the loop carries on while
        	// keepRunning stays true.
        	pause(2000);
		}       
    }	
    
    
}
