/*
 * A bound service that acts as a message hub. Clients register their reply Messengers; location
 * fixes arriving as what 1 messages are filtered, and the best one is pushed to every client; most
 * other messages are relayed to all clients. onCreate creates a LocationReporter and starts an
 * OrderPoller, both given the service's own messenger, and starts GCM registration when Google
 * Play services are available. A status update (what 2, arg1 3, ActionName UpdateOrderStatus) also
 * makes it rebuild or cancel an ongoing notification from the order stored in OrderDatabase.
 * onDestroy stops both workers and kills the process.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

//-------------------------------------------------------------------------
//Сервис для непрерывного сбора данных местоположений
//-------------------------------------------------------------------------
public class ScanTaxiService extends Service
{
	//-------------------------------------------------------------------------
	//Переменные класса
	//-------------------------------------------------------------------------
	LocationReporter scanner = null;
    /**
     * Started in onCreate and stopped in onDestroy by clearing keepRunning and calling stop().
     */
    OrderPoller scanThread = null;
	/**
	 * Holds the best fix so far. It is null until the first what 1 message, and
	 * sendLastFixToClients sends nothing while it is null.
	 */
	ProfileData lastFix = null;

	//-------------------------------------------------------------------------
	//Список подключенных клиентов
	//-------------------------------------------------------------------------
	ArrayList<Messenger> clients = new ArrayList<Messenger>();

	//------------------------------------------------------------------------
	//Объект-обработчик команд, принимаемых от пользователей
	//-------------------------------------------------------------------------
	class ClientMessageHandler extends Handler
	{
		/**
		 * The handler is created with no explicit looper while the service is constructed, so
		 * every message, and with it every change to clients and lastFix, is handled on the main
		 * thread one at a time.
		 */
		@Override
		public void handleMessage(Message msg)
        {
			Bundle _data = msg.getData();

			try
            {
				// Codes: 1 is a location fix, 2 with arg1 3 is a status message, 65530 registers
				// msg.replyTo and 65531 removes it. Codes 1, 65530 and 65531 return early, while 2
				// and any other what fall through to the relay loop below.
				switch (msg.what)
                {
				    case 2:
                    {
					    if (msg.arg1 == 3)
                        {
						    // Only the UpdateOrderStatus action refreshes the notification, but
						    // every case-2 message is still relayed after the break.
						    if(_data.getString("ActionName").equals("UpdateOrderStatus"))
							{
								updateNotification();
                            }
                        }
					    break;
                    }

				    case 1:
                    {
                        if(_data!=null){
                            Log.d("iTaxi", _data.getString("Type") + " " + _data.getString("Altitude") +
                                " " + _data.getString("Latitude") +
                                " " + _data.getString("Longtitude") + " " + _data.getString("Precision"));

                            // A fix is kept if it is the first one, comes from the stored fix's
                            // provider (Type), or its Precision is strictly smaller. With a gps 25.0
                            // stored, a network 30.0 or 25.0 is dropped, while a gps 30.0 or any 12.5
                            // replaces it and is broadcast. A non-numeric Precision throws and is
                            // caught below, so that fix is lost.
                            if (lastFix==null){
                                ProfileData fix = new ProfileData();

                                // sendLastFixToClients reads the fix fields back under the same
                                // keys, so the two places must change together.
                                fix.provider=_data.getString("Type");
                                fix.altitude=_data.getString("Altitude");
                                fix.latitude=_data.getString("Latitude");
                                fix.longitude=_data.getString("Longtitude");
                                fix.precision=_data.getString("Precision");

                                lastFix=fix;
                                sendLastFixToClients();
                            }else{
                                Double oldPrecision = new Double(lastFix.precision);
                                Double newPrecision = new Double(_data.getString("Precision"));

                                if(oldPrecision>newPrecision || lastFix.provider.equals(_data.getString("Type"))){

                                    ProfileData fix = new ProfileData();

                                    fix.provider=_data.getString("Type");
                                    fix.altitude=_data.getString("Altitude");
                                    fix.latitude=_data.getString("Latitude");
                                    fix.longitude=_data.getString("Longtitude");
                                    fix.precision=_data.getString("Precision");

                                    lastFix=fix;
                                    sendLastFixToClients();
                                }


                            }

                        }else{
                            Log.d("iTaxi", "\u041f\u0440\u0438\u0448\u0435\u043b \u043f\u0443\u0441\u0442\u043e\u0439 \u043f\u0430\u043a\u0435\u0442");
                        }
    					// Returning here keeps raw fix messages out of the relay loop, so clients
    					// receive fixes only through sendLastFixToClients.
    					return;
                    }

				    case 65530:
                    {
					    // добавляем нового клиента
					    clients.add(msg.replyTo);
					    // A newly registered client gets the current best fix at once instead of
					    // waiting for the next accepted one.
					    sendLastFixToClients();
					    return;
                    }

				    case 65531:
                    {
					    // удаляем клиента
					    clients.remove(msg.replyTo);
					    // The client is removed by matching its reply Messenger; a client that
					    // never registered leaves the list unchanged.
					    return;
                    }
				}

				// рассылаем всем клиентам данное сообщение
				for (int i = clients.size() - 1; i >= 0; i--)
                {
					try
                    {
						// A new Message is made for each client because one Message object cannot
						// be queued twice. The loop runs from the end so that removing a dead
						// client at index i does not shift clients still to be visited.
						Message _msg = new Message();
						_msg.what = msg.what;
						_msg.arg1 = msg.arg1;
						_msg.arg2 = msg.arg2;
						_msg.setData(msg.getData());
						clients.get(i).send(_msg);
					}
                    catch (RemoteException e)
                    {
						// удаляем клиента
						clients.remove(i);
					}
				}
			} catch (Exception e) {
				// Any exception, such as a non-numeric Precision, lands here and skips the rest of
				// that message's handling, including the relay.
				Log.e("iTaxi", e.getMessage());
			}
		}
	};

	//-------------------------------------------------------------------------
	//Инициирование работы сервиса
	//-------------------------------------------------------------------------
	final Messenger messenger = new Messenger(new ClientMessageHandler());

	//-------------------------------------------------------------------------
	//Метод возвращения Binder
	//-------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent)
    {
		// All binding clients share this one messenger, so every message they send lands in
		// ClientMessageHandler.
		return messenger.getBinder();
	}

	//-------------------------------------------------------------------------
	//Конструктор
	//-------------------------------------------------------------------------
	@Override
	public void onCreate()
    {
		super.onCreate();

		// нужен для обнаружения местоположения
		scanner = new LocationReporter(this, messenger);

		// Both workers get the same messenger that clients bind to.
		scanThread = new OrderPoller(messenger, true, this);
		scanThread.start();

        // Registration starts each time the service is created, so the token is fetched and posted
        // again every time.
        if (isPlayServicesAvailable()) {
            Log.d("iTaxi", "Start IntentService to register this application with GCM.");
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

	}

    private boolean isPlayServicesAvailable()
    {
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS means GCM registration is never started.
        if(resultCode!=com.google.android.gms.common.ConnectionResult.SUCCESS){
            // A user-resolvable error still leads to false; only the log line differs.
            if (!apiAvailability.isUserResolvableError(resultCode)) {
                Log.d("iTaxi", "This device is not supported.");
            }
            return false;
        }
        return true;
    }


	//-------------------------------------------------------------------------
	//Деструктор
	//-------------------------------------------------------------------------
	@Override
	public void onDestroy()
    {
        try
        {
            // Each worker is stopped in its own try block, so a failure in one does not prevent
            // stopping the other.
            scanner.stopUpdates();
        }
        catch (Exception e)
        {

        }

        try
        {
            scanThread.keepRunning=false;
            scanThread.stop();
        }
        catch (Exception e)
        {

        }

        // This kills the whole app process, so every other component running in it ends too.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

	//-------------------------------------------------------------------------
	//Метод отправки информации о последнем местоположении всем клиентам
	//-------------------------------------------------------------------------
	private void sendLastFixToClients()
	{
		if (lastFix == null)
			return;

		// The loop runs from the end so that a client removed after RemoteException does not shift
		// the clients not yet visited.
		for (int i = clients.size() - 1; i >= 0; i--)
        {
			try
            {
				// заносим данные в бандл для отсылки клиенту
				Bundle _data = new Bundle();

				// создаем сообщение для вызова клиента
				Message _msg = new Message();
				// The message uses what 1, arg1 3, arg2 1 and ActionName ScanLocationMsg, and it
				// carries the same keys that the handler reads from incoming fixes.
				_msg.what = 1;

				_msg.arg1 = 3;
				_msg.arg2 = 1;
				_data.putString("ActionName", "ScanLocationMsg");

				_data.putString("errorMessage", lastFix.errorMessage);
				_data.putString("Altitude", lastFix.altitude);
				_data.putString("Latitude", lastFix.latitude);
				_data.putString("Longtitude", lastFix.longitude);
				_data.putString("Precision", lastFix.precision);
				_data.putString("Type", lastFix.provider);

				// заносим данные в сообщение
				_msg.setData(_data);

				// отправляем данные
				clients.get(i).send(_msg);
			}
            catch (RemoteException e)
            {
				clients.remove(i);
			}
		}
	}

	/**
	 * A single notification object is reused across updates and set to null whenever it is
	 * cancelled.
	 */
	Notification notification = null;
	PendingIntent pendingIntent = null;
	NotificationManager nm = null;
    OrderDatabase orderStorage = new OrderDatabase(this);
    /**
     * Status of the order when the notification was last posted.
     */
    String lastStatus = "";

    //-------------------------------------------------------------------------
    //Метод Обновления информации в нотификации
    //-------------------------------------------------------------------------
    private void updateNotification(){
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The stored order is read on each status message; the GCM listener updates it before it
        // sends this status.
        Order order = orderStorage.loadOrder();

        // With no stored order, an existing notification is cancelled. An ended order (Completed,
        // CanceledByUser, CanceledByTaxistation, Expired) cancels it and resets the object, so the
        // next status builds a fresh one.
        if(order!=null){

                String notificationText = "";
                // For example, Published shows InfoMessage2, not the InfoMessage48 used for the
                // push. A status outside these four and the ending ones leaves the text empty but
                // still posts the notification.
                if(order.status.equals("Published")){
                    notificationText = getString(R.string.InfoMessage2);
                }
                if(order.status.equals("CarOnTheWayToPassenger")){
                    notificationText = getString(R.string.InfoMessage49);
                }
                if(order.status.equals("CabWaitingForPassenger")){
                    notificationText = getString(R.string.InfoMessage50);
                }
                if(order.status.equals("PassengerInCab")){
                    notificationText = getString(R.string.InfoMessage51);
                }
                // startsWith covers both CanceledByUser and CanceledByTaxistation.
                if(order.status.equals("Completed") || order.status.startsWith("Canceled")
                        || order.status.equals("Expired"))
                {
                    // 6468387 is the fixed id used by every notify and cancel here, so at most one
                    // such notification exists.
                    nm.cancel(6468387);
                    notification=null;
                }
                else
                {
                    // The Notification is built once and then reused. Later updates refresh its
                    // time; the status text and the intent are set on it below each time.
                    if (notification == null) {
                        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        int icon = R.drawable.startgreen;

                        notification = new Notification(icon, getApplication().getString(R.string.app_name), System.currentTimeMillis());
                        Intent notificationIntent = new Intent(this, MainActivity.class);
                        // Request code 0 with no flags; this PendingIntent is kept and reused
                        // until the notification is reset.
                        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                    }
                    else
                    {
                        notification.when = System.currentTimeMillis();

                        if (!lastStatus.equals(order.status)){
                        }
                    }
                    // The text is written into the extras on every update, so a reused
                    // notification shows the new status text.
                    notification.extras.putCharSequence(Notification.EXTRA_TEXT, notificationText);
                    notification.contentIntent = pendingIntent;
                    lastStatus=order.status;
                    nm.notify(6468387, notification);

                }
        }
        else
        {
            // With no order stored, an existing notification is cancelled and nothing new is
            // posted.
            if(notification!=null){
                nm.cancel(6468387);
                notification=null;

                Log.e("iTaxi", "nm.cancel");
            }

        }


    }
}
