/*
 * Receives incoming SMS broadcasts and passes the body of each message part to the handler given
 * at construction. Each part becomes a separate Message with arg1 4, arg2 1 and a Bundle holding
 * the text and the action name SMS_InCome. A long SMS split into several parts therefore arrives
 * as several messages.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

public class SmsReceiver extends BroadcastReceiver {

    private Handler handler = null;

    public SmsReceiver(Handler handler) {
        this.handler = handler;
    }

    /**
     * The message is posted to the handler's looper, not handled here; the handler must be
     * non-null.
     */
    protected void sendSmsMessage(int result, String actionName, String message) {
        Message msg = new Message();
        msg.arg1 = 4;
        msg.arg2 = result;
        Bundle bundle = new Bundle();
        bundle.putString("MessageText", message);
        bundle.putString("ActionName", actionName);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        if (bundle != null) {
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            ArrayList<String> msgsText = new ArrayList<String>();
            ArrayList<String> msgsFrom = new ArrayList<String>();
            for (int i=0; i<msgs.length; i++){
                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                // Senders and bodies are both collected per part, but only the bodies are
                // forwarded.
                msgsFrom.add(msgs[i].getOriginatingAddress());
                msgsText.add(msgs[i].getMessageBody().toString());
                Log.e("iTaxi", "SMS received");
                sendSmsMessage(1, "SMS_InCome", msgs[i].getMessageBody().toString());
            }

            if(msgsText.size() > 0){

            }
        }
    }
}
