/*
 * Listens for location fixes from both the GPS and network providers and forwards each fix to a
 * Messenger as a Bundle of string values. Updates start in the constructor, at most once a second
 * and only after 100 metres of movement, and continue until stopUpdates removes the listener. A
 * background thread that does nothing but sleep in ten-second steps starts alongside and is ended
 * by the same call. Each fix goes from onLocationChanged through a ProfileData into sendLocation,
 * which builds and sends the message.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;

public class LocationReporter {
    private LocationManager locationManager;
    private Context context = null;
    /**
     * Receives every fix message sent by sendLocation.
     */
    Messenger replyMessenger = null;
    private Thread idleThread = null;

    public LocationReporter(Context c, Messenger replyMessenger){
        super();
        this.context = c;
        this.replyMessenger = replyMessenger;
        this.newUuid();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // requestLocationUpdates throws SecurityException without location permission and
        // IllegalArgumentException for an unknown provider; either is logged and the reporter
        // carries on. If the GPS request throws, the network request is skipped as well.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, locationListener);
        }
        catch (Exception e){
            Log.e("iTaxi", e.getMessage());
        }

        // The loop ends only on interrupt, because the interrupt breaks sleep with
        // InterruptedException, which clears running.
        idleThread = new Thread() {
            public boolean running = true;
            @Override
            public void run() {
                while(running) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException ex) {
                        running = false;
                    }
                }
            }
        };
        idleThread.start();
    }

    /**
     * Removes every hyphen from a random UUID, turning its 36-character form into 32 characters.
     * The index > 0 test is enough because a UUID string never starts with a hyphen.
     */
    public String newUuid() {
        StringBuilder buffer = new StringBuilder(UUID.randomUUID().toString());
        int index = buffer.indexOf("-");
        while(index > 0) {
            buffer.deleteCharAt(index);
            index = buffer.indexOf("-");
        }
        return buffer.toString();
    }

    StringBuilder logBuffer = new StringBuilder();
    StringBuilder trackBuffer = new StringBuilder();

    /**
     * ProfileData only carries the values: altitude, latitude, longitude, accuracy (precision) and
     * provider name as strings, and sendLocation maps them back to bundle keys.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Each numeric reading becomes a string by concatenation with an empty string; for
            // example, accuracy 12.5f becomes "12.5".
            if(location != null) {
                ProfileData fix = new ProfileData();
                fix.errorMessage = "";
                fix.altitude = "" + location.getAltitude();
                fix.latitude = "" + location.getLatitude();
                fix.longitude = "" + location.getLongitude();
                fix.precision = "" + location.getAccuracy();
                fix.provider = location.getProvider();
                sendLocation(fix);
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            onProviderStateChanged();
        }
        @Override
        public void onProviderEnabled(String provider) {
            onProviderStateChanged();
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
            }
            else
            if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            }
        }
    };

    private void sendLocation(ProfileData fix) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("ActionName", "ScanLocationMsg");
            bundle.putString("errorMessage", fix.errorMessage);
            bundle.putString("Altitude", fix.altitude);
            bundle.putString("Latitude", fix.latitude);
            bundle.putString("Longtitude", fix.longitude);
            bundle.putString("Precision", fix.precision);
            // The provider name goes under the key Type, for example "gps" or "network".
            bundle.putString("Type", fix.provider);
            Message msg = new Message();
            // The receiver gets what, arg1 and arg2 all equal to 1, with the values in the data
            // Bundle.
            msg.what = 1;
            msg.arg1 = 1;
            msg.arg2 = 1;
            msg.setData(bundle);
            try {
                // A RemoteException, for example when the receiving side has gone, is logged and
                // the fix is dropped with no retry.
                this.replyMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e("iTaxi", "Ошибка " + e.getMessage());
            }
        }catch(Exception e){
            Log.e("iTaxi", e.getMessage());
        }
    }

    private void onProviderStateChanged() {
    }

    /**
     * Fixes keep arriving from both providers, and the idle thread runs, until this is called.
     */
    public void stopUpdates() {
        // One call stops both providers, because the same listener was registered for each.
        locationManager.removeUpdates(locationListener);
        idleThread.interrupt();
    }
}
