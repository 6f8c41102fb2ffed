// Stand-in for Google's com.google.android.gms.gcm.GcmPubSub, for this project's tests and start
// example: subscribe records, on this device, which token follows which topic (SharedPreferences
// file "gcm_pubsub", topic to token). A topic not of the form /topics/name is refused.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]+"))
            throw new IOException("Invalid topic name: " + topic);
        context.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE).edit()
                .putString(topic, registrationToken).commit();
    }
}
