/*
 * Receives GCM push messages, copies order-status pushes into the local order store, tells the
 * scan service about the new status, then shows both a status-bar notification and a system-alert
 * dialog. For an order_status command it loads the stored order, returns early if the status is
 * unchanged, and otherwise updates the order. It then binds to the scan service by intent action,
 * registers replyMessenger as a client in onServiceConnected, waits for serviceMessenger, sends an
 * UpdateOrderStatus message and unbinds. Finally it maps the status to a notification title and
 * calls showNotification, which also reports the display through ApiTask.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import ru.madiv.salam.taxi.R;

//-------------------------------------------------------------------------
//Сервис для взаимодействия с Google Cloud Messaging
//-------------------------------------------------------------------------
public class MyGcmListenerService extends com.google.android.gms.gcm.GcmListenerService
{
	//-------------------------------------------------------------------------
	//Переменные класса
	//-------------------------------------------------------------------------
	volatile Messenger serviceMessenger = null;
	/**
	 * Kept as a field so that the same connection object passed to bindService can be handed to
	 * unbindService after the status is sent.
	 */
	ServiceConnection mConnection = null;

	final int clientId = 1;

	//-------------------------------------------------------------------------
	//Обработчик команд, принимысых от сервиса сбора
	//-------------------------------------------------------------------------
	class ReplyHandler extends Handler
    {
	    /**
	     * The handler is built with no explicit looper while the service is constructed, so
	     * replies are handled on the main thread. Only replies tagged arg1 3 get past the first
	     * check, and the payload is read from the message Bundle.
	     */
	    @Override
		public void handleMessage(Message msg)
        {
			Log.e("iTaxi", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd what" + msg.what + " arg1" + msg.arg1);

			if (msg.arg1 == 3)
            {
				Log.d("iTaxi", "\ufffd\ufffd...");
				// если это ответ от сборщика
				Bundle _data = msg.getData();

				// если искомый ответ получен со сборщика
				if (_data != null && _data.getString("ActionName").equals("UpdateOrderStatus"))
                {

				}

			}


		}
	};

	//-------------------------------------------------------------------------
	//Объект-обработчик команд, принимаемых от сервиса сбора
	//-------------------------------------------------------------------------
	final Messenger replyMessenger = new Messenger(new ReplyHandler());

	//-------------------------------------------------------------------------
	//Метод отправки статуса в сервис сбора
	//-------------------------------------------------------------------------
	protected void sendStatusToService(int resultCode, String actionName, String messageText)
    {
		// The values what 2 and arg1 3 with ActionName UpdateOrderStatus are the combination that
		// ScanTaxiService's handler treats as a status update: it refreshes its notification and
		// then relays the message to every registered client.
		Message msg = new Message();
		msg.what = 2;
		msg.arg1 = 3;
		// resultCode travels in arg2; onMessageReceived passes 3.
		msg.arg2 = resultCode;

		Bundle b = new Bundle();
		b.putString("MessageText", messageText);
		b.putString("ActionName", actionName);

		msg.setData(b);
		try {
			// If the bind has not connected yet, the message is dropped with no retry.
			if (serviceMessenger!=null)
            {
				serviceMessenger.send(msg);
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

    //-------------------------------------------------------------------------
    //Метод установки подключения к сервису сбора местоположения
    //-------------------------------------------------------------------------
	private void bindScanService()
    {
		Log.e("iTaxi", "onResume");

		try {
			// onServiceConnected arrives on the main thread some time after bindService returns,
			// so serviceMessenger is set asynchronously and callers must wait for it, as
			// onMessageReceived does.
			mConnection = new ServiceConnection()
            {

				public void onServiceConnected(ComponentName className,	IBinder service)
                {
					Log.e("iTaxi", "onResume2");
					serviceMessenger = new Messenger(service);

					try
                    {
						Message msg = new Message();
						// 65530 is the registration code. ScanTaxiService's handler adds
						// msg.replyTo to its client list, so relayed status messages and fixes
						// come back to ReplyHandler.
						msg.what = 65530;
						msg.replyTo = replyMessenger;
						serviceMessenger.send(msg);

					}
                    catch (RemoteException e)
                    {
						Log.e("iTaxi", e.getMessage());
					}

				}

				public void onServiceDisconnected(ComponentName className)
                {
				}
			};

			Intent intent = new Intent("ru.madiv.nataxi2.scan");
			// Flags 0 leave out BIND_AUTO_CREATE, so the connection only completes if the service
			// is already running or is started by something else.
			bindService(intent, mConnection, 0);
		}
        catch (Exception e)
        {
			Log.e("iTaxi", e.getMessage());
		}
	}

    //-------------------------------------------------------------------------
    //Метод создания нотификации
    //-------------------------------------------------------------------------
    private void showNotification(int keyId, final String title, final String text)
    {
        Log.e("iTaxi", "sendNotification  id:"+keyId+" "+text);
        // CLEAR_TOP brings an existing MainActivity to the top instead of stacking a new one. The
        // id, title and message extras carry this push's values to it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("id",""+keyId);
        intent.putExtra("title", title);
        intent.putExtra("message", text);

        // FLAG_ONE_SHOT means this PendingIntent can be sent only once. keyId is the request code,
        // so each notification opens with its own extras; a repeated keyId updates them.
        PendingIntent pIntent = PendingIntent.getActivity(this, keyId/* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // keyId is used as the notification id, so a later push with the same id replaces this
        // notification instead of adding a second one.
        notificationManager.notify(keyId, notificationBuilder.build());
        // Reports the display of this push by passing DelivMsg, the id as a string, and show to
        // ApiTask.
        new ApiTask(MyGcmListenerService.this,null).execute("DelivMsg",""+keyId,"show");

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light));

        // title is the mapped status text or the push title. When it is empty, the dialog falls
        // back to the app name.
        if(title.equals("")) {
            alertDialog.setTitle(R.string.app_name);
        } else {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(text);

        alertDialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        // The builder is copied into a final local so that the anonymous thread below can use it.
        final AlertDialog.Builder dialogBuilder = alertDialog;

        try
        {
            // A service has no activity window. The dialog is therefore built and shown on a new
            // thread with its own Looper, as a system alert window, which needs the overlay
            // permission. Looper.loop keeps the thread alive for as long as its looper runs, and
            // dismissing the dialog quits it.
            new Thread() {
                @Override
                public void run() {
                    Log.e("iTaxi", "Thread>>>>");
                    // A Looper must exist on the thread that shows the dialog, so prepare attaches
                    // one to this new thread before create() builds the window.
                    Looper.prepare();
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            // Quitting this thread's looper makes Looper.loop() below return, so
                            // the thread ends once the dialog is dismissed by OK or any other way.
                            Looper.myLooper().quit();
                        }
                    });
                    dialog.show();
                    Looper.loop();
                }
            }.start();

        } catch(Exception e){
            e.printStackTrace();
        }
    }

	@Override
	public void onMessageReceived(String from, Bundle extras)
    {
		Log.e("iTaxi","onMessageReceived");

		// Every field arrives as a string in the push Bundle, and a missing key gives null rather
		// than an empty string.
		String text = extras.getString("message");
		String title = extras.getString("title");

		String command = extras.getString("command");
		// id must be a numeric string. A missing or non-numeric id throws NumberFormatException
		// here, before the order store or the notification is touched.
		int keyId = Integer.parseInt(extras.getString("id"));
		extras.getString("result");
		String status = extras.getString("status");
		String statusComment = extras.getString("statuscomment");
		String notifComment = extras.getString("notifcomment");
		String extra = extras.getString("extra");
        String driverLatStr = extras.getString("lat");
        String driverLonStr = extras.getString("lon");
        String orderUUID = extras.getString("uuid");
        String driverUUID = extras.getString("puuid");
        String dci = extras.getString("dci");
        String route = extras.getString("route");
        String zakazNumber = extras.getString("numzakaz");
        String driverName = extras.getString("pname");
        String carModel = extras.getString("tmodel");
		String plateNumber = extras.getString("tmarka");

		// These start empty, but getString replaces them with null when the push has no dist or
		// time key.
		String distance = "";
		String duration = "";
		try {
			distance = extras.getString("dist");
			duration = extras.getString("time");
		}catch(Exception er){

		}
        // getInt returns 0 when the key is absent or not stored as an int.
        int beforeCloseOrder = extras.getInt("beforecloseorder");
        // This is always 0.0, so the stored start sum is the string "0.0".
        float startSumm = (float) 0.0;
        String webmoneyLink = extras.getString("urlwebmoney");

        // Only order_status pushes touch the local order and the scan service; any other command
        // goes straight to the notification.
        if("order_status".equals(command)){
            OrderDatabase orderStorage;
            orderStorage = new OrderDatabase(MyGcmListenerService.this);
            Order order;
            order = orderStorage.loadOrder();
            if(order!=null)
            {


                // An unchanged status returns before the notification code, so a repeated push for
                // the same status shows nothing.
                if(order.status.equals(status)){
                    return;//Статусы одинаковые - переносить не нужно
                }




                // Nothing is written when no order is stored, but the status is still sent to the
                // scan service below.
                orderStorage.updateOrder(orderUUID,status,statusComment,extra,driverLatStr,driverLonStr,beforeCloseOrder,""+startSumm,webmoneyLink,driverUUID,dci,route,zakazNumber,driverName,carModel,plateNumber,distance,duration,null);

            }

            try
            {
                // Binding completes asynchronously on the main thread, so this worker thread waits
                // up to 5 s for serviceMessenger before sending.
                bindScanService();
                // 50 passes of 100 ms give the 5 s limit. If an earlier push already set
                // serviceMessenger, it is non-null and the loop does not wait at all. If it is
                // still null after 5 s, sendStatusToService skips the send.
                for (int i = 0; serviceMessenger == null && i < 50; i++) Thread.sleep(100);
                sendStatusToService(3, "UpdateOrderStatus",status);
                // Unbinding happens right after the send, whether or not the connection completed;
                // any exception is caught and logged below.
                unbindService(mConnection);
            }
            catch (Exception e)
            {
                Log.e("iTaxi", e.getMessage());
            }
        }

		Log.d("iTaxi", "From: " + from);
		Log.d("iTaxi", "Message: " + text);
        Log.d("iTaxi", "SizeBundle: " + extras.size());

        String notificationText = "";
        // A null status is turned into an empty string so that the equals checks below cannot
        // throw.
        if (status == null) status = "";
        // Each status is checked separately. The three ending statuses share one text, and any
        // status not listed here, or none, falls back to the push title.
        if(status.equals("Published")){
            notificationText = getString(R.string.InfoMessage48);
        }
        if(status.equals("CarOnTheWayToPassenger")){
            notificationText  = getString(R.string.InfoMessage49);
        }
        if(status.equals("CabWaitingForPassenger")){
            notificationText = getString(R.string.InfoMessage50);
        }
        if(status.equals("PassengerInCab")){
            notificationText = getString(R.string.InfoMessage51);
        }
        if(status.equals("Completed"))
        {
            notificationText = getString(R.string.InfoMessage52);
        }

        if(status.equals("CanceledByUser")){
            notificationText = getString(R.string.InfoMessage82);
        }
        if(status.equals("CanceledByTaxistation")){
            notificationText = getString(R.string.InfoMessage82);
        }
        if(status.equals("Expired")){
            notificationText = getString(R.string.InfoMessage82);
        }
        if(notificationText.equals("")){
            notificationText =title;
        }
        // The mapped status text becomes the notification and dialog title, and notifcomment
        // becomes the body. For example, status Expired gives InfoMessage82 as the title.
        showNotification(keyId,notificationText,notifComment);


	}
}
