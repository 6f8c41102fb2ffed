/*
 * Shows one active taxi order on a map and keeps it current as updates arrive from two sources.
 * The scan service is bound in onResume, and its status messages reach IncomingHandler, which
 * reloads the stored order. Replies from ApiTask requests (nearby cars, cancel, confirm) reach
 * messageHandler. Both handlers feed updateOrderView, which compares the new order's status with
 * the held one to decide titles, texts, marker positions, camera moves and when to hand off to
 * mFinishOrder. onCreate must load a stored order before anything else runs, and onMapReady must
 * create the passenger and driver markers before updateOrderView uses them.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

/**
 * Screen for an active order: shows the passenger, driver and nearby cars on the map and follows
 * status updates from the scan service and API replies. The passenger is at the order's
 * sourceLat/sourceLon and the driver at carLat/carLon.
 */
public class CarGoesToPassenger extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Ids passed to showDialog and matched in onCreateDialog; each id gets its own dialog.
     */
    final int confirmDialogId = 1;
    final int cancelDialogId = 2;
    /**
     * Tag put on the close button in onCreate; nothing else in this class reads it.
     */
    final int closeButtonTag = 1;
    /**
     * Sent as replyTo when registering and unregistering with the scan service, so service
     * messages arrive on IncomingHandler on the main thread.
     */
    final Messenger replyMessenger = new Messenger(new CarGoesToPassenger.IncomingHandler());
    /**
     * Cars currently drawn on the map, each with its own marker; updateNearCars keeps this list
     * matched to the latest server list by uuid.
     */
    ArrayList<MarkerData> nearCars = new ArrayList();
    /**
     * Time of the last GetNearCar request made from a connectivity update, used to allow at most
     * one such request per 15 seconds.
     */
    long lastNearCarsRequestTime = 0;
    /**
     * Null until onServiceConnected runs; every send checks it first.
     */
    Messenger serviceMessenger = null;
    ServiceConnection connection = null;
    DialogInterface.OnClickListener confirmListener;
    DialogInterface.OnClickListener cancelListener;
    /**
     * Receives ApiTask replies; final, so it is assigned in the constructor.
     */
    private final Handler messageHandler;
    private Order currentOrder = null;
    private OrderDatabase orderStorage = new OrderDatabase(this);
    private GoogleMap googleMap;
    private MarkerOptions passengerMarkerOptions = null;
    private Marker passengerMarker;
    /**
     * Static, so the double-press window in onBackPressed is shared by every instance of this
     * screen.
     */
    private static long lastBackPressTime;
    private Marker driverMarker = null;
    private CameraPosition cameraPosition = null;

    /**
     * Handles messages the scan service sends to replyMessenger; only those with arg1 3 are acted
     * on.
     */
    class IncomingHandler extends Handler {
        public void handleMessage(Message msg) {
            Log.e("iTaxi", "Входящий what" + msg.what + " arg1" + msg.arg1);
            switch (msg.arg1) {
                case 3:

                    Log.d("iTaxi", "Вх...");
                    // A status update does not carry the order: the service is expected to have
                    // stored it, and it is reloaded here; no stored order means the order is gone
                    // and the screen closes.
                    Bundle b = msg.getData();
                    if (b != null) {
                        if (b.getString("ActionName").equals("UpdateOrderStatus")) {
                            Log.e("iTaxi", b.getString("MessageText"));
                            Order updatedOrder = orderStorage.loadOrder();
                            if (updatedOrder != null) {
                                // The comment is wrapped in HTML font tags because updateOrderView
                                // renders it with Html.fromHtml.
                                updatedOrder.statusComment = "<font color='black'>" + updatedOrder.statusComment + "</font>";
                                updateOrderView(updatedOrder);
                            } else finish();
                        }
                        // Connectivity updates only refresh nearby cars while the order is still
                        // Published. Example: a request at 100000 ms blocks further ones until the
                        // clock passes 115000 ms.
                        if (b.getString("ActionName").equals("UpdateInternetStatus"))
                            if (currentOrder.status.equals("Published") && (lastNearCarsRequestTime + 15000) < System.currentTimeMillis()) {
                                (new ApiTask(CarGoesToPassenger.this, messageHandler)).execute(new String[]{"GetNearCar", "" + currentOrder.sourceLat, "" + currentOrder.sourceLon});
                                lastNearCarsRequestTime = System.currentTimeMillis();
                            }
                    }
                    break;


            }
        }
    }

    /**
     * Linear search that returns the first entry whose uuid equals the given one, or null when
     * there is none; used in both directions to compare the held and received car lists.
     */
    private MarkerData findNearCarByUuid(String uuid, ArrayList<MarkerData> carsList) {
        for (int i = 0; i < carsList.size(); i++)
            if (carsList.get(i).uuid.equals(uuid)) {
                return carsList.get(i);
            }
        return null;
    }

    /**
     * Frames the passenger point (Begin) and the car point (End). A latitude of exactly 0 means
     * the point is unknown: its marker is hidden and the camera ignores it. The camera uses the
     * default position when both points are unknown, a bounds fit when both are known, and a
     * zoom-15 centre on the single known point otherwise. Both markers must already exist.
     */
    private void moveCameraToRoute(float latBegin, float lonBegin, float latEnd, float lonEnd) {
        if (googleMap != null) {

            Boolean moveCamera = false;
            if (latBegin == 0) passengerMarker.setVisible(false);
            else passengerMarker.setVisible(true);
            if (latEnd == 0)
                driverMarker.setVisible(false);
            else driverMarker.setVisible(true);
            if (latBegin == 0 && latEnd == 0) {
                cameraPosition = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(new Double(AppConfig.defaultLatitude).doubleValue(), new Double(AppConfig.defaultLongitude).doubleValue())).zoom(15.0F).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else if (latBegin != 0 && latEnd != 0) {
                CameraUpdate cameraUpdate;
                // order the corners so that the bounds go from south-west to north-east
                if (!(latBegin > latEnd)) {
                    float t = latEnd;
                    latEnd = latBegin;
                    latBegin = t;
                }
                if (!(lonBegin > lonEnd)) {
                    float t = lonEnd;
                    lonEnd = lonBegin;
                    lonBegin = t;
                }
                try {
                    // The 100 px padding keeps both markers off the map edges. Failures in
                    // building or animating the update are logged rather than thrown.
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(latEnd, lonEnd), new LatLng(latBegin, lonBegin)), 100);
                } catch (Exception e) {
                    Log.d("iTaxi", "JSON :" + e.getMessage());
                    moveCamera = true;
                    cameraUpdate = null;
                }
                try {
                    googleMap.animateCamera(cameraUpdate);
                } catch (Exception e) {
                    Log.d("iTaxi", "JSON :" + e.getMessage());
                }
            } else if (latBegin == 0) {

                cameraPosition = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(latEnd, lonEnd)).zoom(15.0F).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                cameraPosition = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(latBegin, lonBegin)).zoom(15.0F).build();
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Reconciles map markers with the latest car list while the order is Published: new names get
     * a marker, known names are moved, and names missing from the list are removed. Any other
     * status clears every marker.
     */
    private void updateNearCars(ArrayList<MarkerData> carsList) {

        if (currentOrder.status.equals("Published")) {
            MarkerOptions markerToCreate = new MarkerOptions();
            for (int i = 0; i < carsList.size(); i++) {
                // Cars from the new list are looked up in the held list by uuid to choose between
                // adding a marker and moving the existing one.
                MarkerData foundNearCar = findNearCarByUuid(carsList.get(i).uuid, nearCars);

                if (foundNearCar == null) {
                    MarkerData newCar = new MarkerData();
                    newCar.uuid = carsList.get(i).uuid;
                    newCar.lat = carsList.get(i).lat;
                    newCar.lon = carsList.get(i).lon;
                    // One MarkerOptions is reused for every new car; its position is overwritten
                    // each time before addMarker, so each marker gets its own car's coordinates.
                    markerToCreate.position(new LatLng(newCar.lat, newCar.lon));
                    markerToCreate.icon(BitmapDescriptorFactory.fromResource(R.drawable.car));

                    newCar.marker = googleMap.addMarker(markerToCreate);
                    nearCars.add(newCar);
                } else {
                    foundNearCar.marker.setPosition(new LatLng(carsList.get(i).lat, carsList.get(i).lon));
                    foundNearCar.lat = carsList.get(i).lat;
                    foundNearCar.lon = carsList.get(i).lon;
                }
            }

            // drop the cars that are no longer in the received list
            int i = 0;
            // i is not advanced after a removal because the next element shifts into slot i.
            // Example: held [A,B,C] with received [A,C] keeps A, removes B, then checks C at index
            // 1 and keeps it.
            while (i < nearCars.size()) {
                MarkerData foundCar = findNearCarByUuid(nearCars.get(i).uuid, carsList);
                if (foundCar == null) {
                    nearCars.get(i).marker.remove();
                    nearCars.remove(i);
                    continue;
                }
                i++;
            }
        } else {
            // Any status other than Published clears the whole list, removing each map marker
            // before its entry.
            while (nearCars.size() > 0) {
                nearCars.get(0).marker.remove();
                nearCars.remove(0);
            }
        }
    }

    /**
     * The parameter shadows the field: the unqualified name is the newly received order, and
     * this.currentOrder is the previous one until the final assignment. A status change between
     * the two sets moveCamera, which triggers camera framing and, unless a branch clears it, a
     * snackbar with the status text.
     */
    private void updateOrderView(Order currentOrder) {
        Boolean moveCamera = false;

        FloatingActionButton callOrderButton = (FloatingActionButton) findViewById(R.id.ButtonCallOrder);
        if (currentOrder.phoneDial.equals("")) callOrderButton.setVisibility(View.INVISIBLE);
        else callOrderButton.setVisibility(View.VISIBLE);

        // On the first call from onMapReady both refer to the same object, so the initial draw
        // never moves the camera or shows the snackbar.
        if (!this.currentOrder.status.equals(currentOrder.status)) moveCamera = true;

        // finish() only schedules closing, so the rest of this method still runs and updates the
        // views after mFinishOrder is started.
        if (currentOrder.beforeCloseOrder == 1) {
            Intent formStatus = new Intent(this, mFinishOrder.class);
            formStatus.putExtra("StatusComment", currentOrder.statusComment);
            formStatus.putExtra("UUID_ID", this.currentOrder.orderId);
            formStatus.putExtra("URLWebMoney", this.currentOrder.webMoneyUrl);
            startActivityForResult(formStatus, 4);
            finish();
        }

        ImageView photoView = (ImageView) findViewById(R.id.driver_photo);

        // Nearby cars are shown only while the order is waiting for a driver; any later status
        // clears them here as well as in updateNearCars.
        if (!currentOrder.status.equals("Published")) {
            while (nearCars.size() > 0) {
                nearCars.get(0).marker.remove();
                nearCars.remove(0);
            }
        }

        TextView StatusInfoOrder = (TextView) findViewById(R.id.StatusInfoOrder);
        TextView TimeInfoOrder = (TextView) findViewById(R.id.time_info_order);


        if (currentOrder.status.equals("Published")) {

            TimeInfoOrder.setVisibility(View.INVISIBLE);
            setTitle(getString(R.string.InfoMessage48));
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            passengerMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.sourceLat, currentOrder.sourceLon));
            String textTime = getResources().getString(R.string.TimePodachiOrder);
            // The pickup time minus ElapsedTimeFormatter's startTime is passed to formatDuration
            // to fill @P2, and @P1 gets the pickup time as day.month hour:minute. The view is
            // hidden above and then shown again with this text.
            long orderTime = currentOrder.pickupTime.getTime() - (new ElapsedTimeFormatter()).startTime;
            textTime = textTime.replace("@P1", "" + (new SimpleDateFormat("dd.MM HH:mm", Locale.ENGLISH)).format(currentOrder.pickupTime));
            textTime = textTime.replace("@P2", (new ElapsedTimeFormatter()).formatDuration(orderTime));
            TimeInfoOrder.setVisibility(View.VISIBLE);
            TimeInfoOrder.setText(textTime);
            ((RoundedImageView) findViewById(R.id.driver_photo)).setVisibility(View.INVISIBLE);
            ((ProgressBar) findViewById(R.id.FindProgressBar)).setVisibility(View.VISIBLE);

        } else {
            ((RoundedImageView) findViewById(R.id.driver_photo)).setVisibility(View.VISIBLE);
            ((ProgressBar) findViewById(R.id.FindProgressBar)).setVisibility(View.INVISIBLE);
        }


        // The photo is requested only while none is held; PhotoLoadTask stores the result in the
        // order that is current when the download finishes, and the last lines of this method copy
        // it into each new order, so it is fetched once per screen.
        if (currentOrder.status.equals("CarOnTheWayToPassenger")) {
            if (this.currentOrder.photo == null)
                (new PhotoLoadTask(photoView, this)).execute(new String[]{AppConfig.siteApiUrl + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + currentOrder.driverUuid});
            // minutes holds the driver's wait; -1 means unknown and hides the time line.
            if (currentOrder.minutes != -1) {
                String textTime = getResources().getString(R.string.TimeWaitDriver);
                textTime = textTime.replace("@P1", "" + currentOrder.minutes);
                Log.d("iTaxi", "TXT:" + textTime + " time:" + currentOrder.minutes);
                TimeInfoOrder.setVisibility(View.VISIBLE);
                TimeInfoOrder.setText(textTime);
            } else TimeInfoOrder.setVisibility(View.INVISIBLE);
            setTitle(getString(R.string.InfoMessage49));
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            passengerMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.sourceLat, currentOrder.sourceLon));
            driverMarker.setVisible(true);
            driverMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.carLat, currentOrder.carLon));
            if (moveCamera)
                moveCameraToRoute(currentOrder.sourceLat, currentOrder.sourceLon, currentOrder.carLat, currentOrder.carLon);
        }

        if (currentOrder.status.equals("CabWaitingForPassenger")) {
            if (this.currentOrder.photo == null)
                (new PhotoLoadTask(photoView, this)).execute(new String[]{AppConfig.siteApiUrl + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + currentOrder.driverUuid});
            TimeInfoOrder.setVisibility(View.INVISIBLE);
            setTitle(getString(R.string.InfoMessage50));
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            if (passengerMarker != null)
                passengerMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.sourceLat, currentOrder.sourceLon));
            if (driverMarker != null) {
                driverMarker.setVisible(true);
                driverMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.carLat, currentOrder.carLon));
            }

            // On entering this status, the new order is stored before the dialog is shown so the
            // dialog text, read from currentOrder.statusComment, is the new status. Clearing
            // moveCamera keeps the snackbar from also showing.
            if (moveCamera) {
                moveCameraToRoute(currentOrder.sourceLat, currentOrder.sourceLon, currentOrder.carLat, currentOrder.carLon);
                currentOrder.photo = this.currentOrder.photo;
                this.currentOrder = currentOrder;
                showDialog(confirmDialogId);
                moveCamera = false;
            }
        }

        // From pickup on, the passenger marker moves to the destination, and the camera frames the
        // destination and the car instead of the pickup point.
        if (currentOrder.status.equals("PassengerInCab")) {
            if (this.currentOrder.photo == null)
                (new PhotoLoadTask(photoView, this)).execute(new String[]{AppConfig.siteApiUrl + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + currentOrder.driverUuid});
            TimeInfoOrder.setVisibility(View.INVISIBLE);
            setTitle(getString(R.string.InfoMessage51));
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            if (passengerMarker != null)
                passengerMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.destLat, currentOrder.destLon));
            if (driverMarker != null) {
                driverMarker.setVisible(true);
                driverMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.carLat, currentOrder.carLon));
            }

            if (moveCamera)
                moveCameraToRoute(currentOrder.destLat, currentOrder.destLon, currentOrder.carLat, currentOrder.carLon);
        }
        // Like the beforeCloseOrder path, this branch hands the order details to mFinishOrder and
        // closes this screen. Clearing moveCamera keeps the snackbar from showing on a screen that
        // is closing.
        if (currentOrder.status.equals("Completed")) {
            setTitle(getString(R.string.InfoMessage52));
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            if (passengerMarker != null) {
                passengerMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.destLat, currentOrder.destLon));
                // driverMarker is used inside the passengerMarker check; both are created together
                // in onMapReady.
                driverMarker.setVisible(true);
                driverMarker.setPosition(new com.google.android.gms.maps.model.LatLng(currentOrder.carLat, currentOrder.carLon));
            }

            if (moveCamera)
                moveCameraToRoute(currentOrder.destLat, currentOrder.destLon, currentOrder.carLat, currentOrder.carLon);
            Intent formStatus = new Intent(this, mFinishOrder.class);
            formStatus.putExtra("StatusComment", currentOrder.statusComment);
            formStatus.putExtra("puuid", currentOrder.driverUuid);
            formStatus.putExtra("dci", currentOrder.dci);
            formStatus.putExtra("route", currentOrder.route);
            formStatus.putExtra("pname", currentOrder.driverName);
            formStatus.putExtra("tmodel", currentOrder.carModel);
            formStatus.putExtra("tmarka", currentOrder.plateNumber);
            formStatus.putExtra("numzakaz", currentOrder.orderNumber);
            formStatus.putExtra("extra", currentOrder.extra);
            formStatus.putExtra("typepay", currentOrder.paymentMethod);
            formStatus.putExtra("UUID_ID", this.currentOrder.orderId);
            startActivityForResult(formStatus, 4);
            finish();
            moveCamera = false;

        }

        // Each of the three ending statuses deletes the stored order under the previously held id
        // and closes the screen.
        if (currentOrder.status.equals("CanceledByUser")) {

            setTitle("Снять");
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            orderStorage.deleteOrder(this.currentOrder.orderId);
            finish();
        }
        if (currentOrder.status.equals("CanceledByTaxistation")) {
            setTitle("Снять");
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            orderStorage.deleteOrder(this.currentOrder.orderId);
            finish();
        }
        if (currentOrder.status.equals("Expired")) {
            setTitle("Срыв заказа");
            StatusInfoOrder.setText(Html.fromHtml(currentOrder.statusComment));
            orderStorage.deleteOrder(this.currentOrder.orderId);
            finish();
        }

        // Reached with moveCamera still set only when the status changed and no branch above
        // cleared it.
        if (moveCamera) {
            showSnackbar(StatusInfoOrder.getText().toString());
        }

        // The downloaded photo is carried into the new order so the photo checks above do not
        // reload it on the next update.
        currentOrder.photo = this.currentOrder.photo;
        this.currentOrder = currentOrder;
    }

    /**
     * Downloads the driver photo off the main thread and shows it on completion. The result is
     * null if the URL is malformed, the reply is not 200, decoding fails or any exception is
     * thrown; a null result leaves the view and the order untouched.
     */
    private class PhotoLoadTask extends AsyncTask {
        ImageView photoView;
        String appId = "";

        public PhotoLoadTask(ImageView photoView, Context context) {
            this.photoView = photoView;
            this.appId = AppConfig.appId;
        }

        protected Bitmap loadBitmap(String... params) {
            // Spaces are escaped because the URL is built by concatenating values that may contain
            // them.
            String url = params[0].replace(" ", "%20");
            URL photoUrl;
            StringBuffer response = new StringBuffer();
            HttpURLConnection httpUrlConnection = null;
            Bitmap img = null;
            try {
                photoUrl = new URL(url);
            } catch (MalformedURLException e) {
                return img;
            }
            try {
                httpUrlConnection = (HttpURLConnection) photoUrl.openConnection();
                httpUrlConnection.setRequestMethod("GET");
                // Connect and read each wait up to 10 s, so a stalled server delays the photo by
                // at most about 20 s in total.
                httpUrlConnection.setConnectTimeout(10000);
                httpUrlConnection.setReadTimeout(10000);
                httpUrlConnection.setDoOutput(false);
                httpUrlConnection.setDoInput(true);
                httpUrlConnection.setRequestProperty("http.protocol.content-charset", "UTF-8");
                httpUrlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                httpUrlConnection.setRequestProperty("Accept", "application/json");
                httpUrlConnection.getResponseCode();
                if (httpUrlConnection.getResponseCode() == 200) {
                    // BitmapFactory returns null for data it cannot decode; that case is only
                    // logged.
                    img = BitmapFactory.decodeStream(httpUrlConnection.getInputStream());
                    if (img != null) {
                        Log.d("iTaxi", "FinishLoad: " + url);
                    } else Log.d("iTaxi", "FinishLoad ERROR ");

                    Log.d("iTaxi", response.toString());
                }


                httpUrlConnection.disconnect();

            } catch (Exception e) {
                img = null;
                if (httpUrlConnection != null) httpUrlConnection.disconnect();
            }
            return img;
        }

        /**
         * Runs on the main thread through onPostExecute, so it may touch the view and
         * currentOrder.
         */
        protected void showPhoto(Bitmap renderedImage) {
            if (renderedImage != null) {
                try {
                    photoView.setImageBitmap(renderedImage);
                    currentOrder.photo = renderedImage;
                } catch (Exception e) {
                    Log.e("iTaxi", e.getMessage());
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object img) {
            showPhoto((Bitmap) img);
        }
    }

    /**
     * Binds to the scan service on every resume; onPause unbinds. The service is started only when
     * binding with flags 0 succeeds.
     */
    private void bindScanService() {
        Log.e("iTaxi", "onResume");
        try {

            // The connection object is rebuilt on every resume and kept in the field so onPause
            // can unbind it.
            connection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    Log.e("iTaxi", "onResume2");
                    serviceMessenger = new Messenger(binder);
                    try {
                        // message code understood by the scan service
                        Message registerMessage = new Message();
                        // Registration hands the service replyMessenger, which is where later
                        // status updates come from; onPause sends the matching code 65531 with the
                        // same messenger.
                        registerMessage.what = 65530;
                        registerMessage.replyTo = replyMessenger;
                        serviceMessenger.send(registerMessage);
                    } catch (RemoteException e) {
                        Log.e("iTaxi", e.getMessage());
                    }
                }

                public void onServiceDisconnected(ComponentName arg0) {
                }
            };
            // The binding does not create the service by itself, because the flags are 0.
            if (bindService(new Intent("ru.madiv.nataxi2.scan"), connection, 0))
                startService(new Intent("ru.madiv.nataxi2.scan"));
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());

        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before anything else because updateNearCars and moveCameraToRoute draw through
        // this field.
        this.googleMap = googleMap;
        View mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();

        try {
            // Enabling the location layer throws SecurityException when location permission is
            // missing; the map then works without it.
            this.googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
        }
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(true);

        // move the map's built-in control from the top to the bottom of the map
        if (mapView != null &&
                mapView.findViewById(1) != null) {
            Log.e("iTaxi", "FIND");
            // The control's parent is found through view ids 1 and 2, and the whole block is
            // skipped when id 1 is absent.
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) ((View) mapView.findViewById(1).getParent()).findViewById(2).getLayoutParams();
            // 0 clears a rule. Margins are right 30 and bottom 300 px.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            layoutParams.setMargins(0, 0, 30, 300);
        }

        double passengerLatitude = currentOrder.sourceLat;
        double passengerLongitude = currentOrder.sourceLon;

        passengerMarkerOptions = new MarkerOptions();
        passengerMarkerOptions.position(new com.google.android.gms.maps.model.LatLng(passengerLatitude, passengerLongitude));
        passengerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.persononmap));
        passengerMarker = this.googleMap.addMarker(passengerMarkerOptions);
        // The marker's info window shows the pickup time as hour:minute and the pickup street and
        // house.
        String orderTime = "По времени, на " + (new SimpleDateFormat("HH:mm")).format(currentOrder.pickupTime);
        passengerMarker.setTitle(orderTime);
        passengerMarker.setSnippet("По адресу " + currentOrder.sourceStreet + ", " + currentOrder.sourceHouse);

        // A source latitude of 0 means no pickup point, so the camera starts at the configured
        // default position instead.
        if (currentOrder.sourceLat != 0)
            cameraPosition = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(currentOrder.sourceLat, currentOrder.sourceLon)).zoom(15.0F).build();
        else
            cameraPosition = new CameraPosition.Builder().target(new com.google.android.gms.maps.model.LatLng(new Double(AppConfig.defaultLatitude).doubleValue(), new Double(AppConfig.defaultLongitude).doubleValue())).zoom(15.0F).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));


        MarkerOptions markerToCreate = new MarkerOptions();
        markerToCreate.position(new com.google.android.gms.maps.model.LatLng(passengerLatitude, passengerLongitude));
        markerToCreate.icon(BitmapDescriptorFactory.fromResource(R.drawable.taxigreen));

        // The driver marker starts at the passenger's position with its flag off. The status
        // branches later set it to carLat/carLon.
        driverMarker = googleMap.addMarker(markerToCreate);
        driverMarker.setVisible(false);


        (new ApiTask(this, messageHandler)).execute(new String[]{"GetNearCar", "" + currentOrder.sourceLat, "" + currentOrder.sourceLon});


        // The first full draw happens only now, after both markers exist, because the status
        // branches move them.
        this.updateOrderView(currentOrder);
    }

    /**
     * Long-duration snackbar attached to the activity's content view.
     */
    public void showSnackbar(String text) {
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // A second press within 2000 ms leaves the screen and sends the task to the background.
        // Example: presses at 10000 and 11500 ms exit, while a press at 12500 ms only shows the
        // hint again. The time is updated on every press.
        if (CarGoesToPassenger.lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            this.moveTaskToBack(true);
        } else {
            showSnackbar(getString(R.string.InfoMessage1).toString());
        }
        CarGoesToPassenger.lastBackPressTime = System.currentTimeMillis();
    }

    public CarGoesToPassenger() {
        super();

        // Handles ApiTask replies, which carry arg1 3, the action name and the raw reply text in
        // their data.
        messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.arg1 == 3) {
                    Log.d("iTaxi", "Вх...CarGoesToPassenger");
                    Bundle b = msg.getData();
                    if (b != null) {
                        Log.e("iTaxi", "=>" + b.getString("ActionName"));
                        if (b.getString("ActionName").equals("CancelOrder"))
                            if (msg.arg2 == 10) {
                                String error_text = "";
                                String result = "";
                                try {

                                    // If the reply is not the expected JSON, err_txt stays empty,
                                    // but the stored order is still deleted and the screen still
                                    // closes.
                                    JSONObject json = new JSONObject(b.getString("MessageText"));

                                    error_text = (String) json.get("err_txt");

                                    result = (String) json.get("result");
                                } catch (org.json.JSONException e) {
                                    Log.d("iTaxi", "JSON :" + e.getMessage());
                                }
                                orderStorage.deleteOrder(currentOrder.orderId);
                                // The scan service redraws its notification on UpdateOrderStatus;
                                // with no stored order it removes it.
                                Message ended = Message.obtain(null, 2, 3, 3);
                                ended.getData().putString("ActionName", "UpdateOrderStatus");
                                ended.getData().putString("MessageText", "CanceledByUser");
                                try {
                                    if (serviceMessenger != null) serviceMessenger.send(ended);
                                } catch (RemoteException e) {
                                    Log.e("iTaxi", e.getMessage());
                                }

                                finish();
                                // The snackbar is requested after finish(); the activity stays in
                                // place until finish takes effect.
                                showSnackbar(error_text);
                            } else showSnackbar(b.getString("MessageText"));
                        if (b.getString("ActionName").equals("GetNearCar")) {
                            JSONArray carsArray = null;
                            try {
                                // The reply must hold a list_car array of objects with uuid, lat
                                // and lon. Coordinates are narrowed to float to match MarkerData.
                                // A parse error leaves the current markers unchanged.
                                JSONObject json = new JSONObject(b.getString("MessageText"));
                                carsArray = json.getJSONArray("list_car");
                                ArrayList<MarkerData> carsForUpdate = new ArrayList<MarkerData>();

                                for (int i = 0; i < carsArray.length(); i++) {
                                    MarkerData md = new MarkerData();
                                    md.uuid = carsArray.getJSONObject(i).getString("uuid");
                                    md.lat = (float) carsArray.getJSONObject(i).getDouble("lat");
                                    md.lon = (float) carsArray.getJSONObject(i).getDouble("lon");
                                    carsForUpdate.add(md);
                                }
                                updateNearCars(carsForUpdate);
                            } catch (org.json.JSONException e) {
                                Log.d("iTaxi", "JSON :" + e.getMessage());
                            }

                        }
                    }
                }

            }

        };

        // Shown with the confirm dialog; only the positive button sends ConfOrder for the held
        // order id.
        confirmListener =
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            (new ApiTask(CarGoesToPassenger.this, messageHandler)).execute(new String[]{"ConfOrder", CarGoesToPassenger.this.currentOrder.orderId});
                        }
                    }
                };

        // Attached to both buttons of the cancel dialog, but only the positive one sends
        // CancelOrder; the negative button just closes the dialog.
        cancelListener =
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            (new ApiTask(CarGoesToPassenger.this, messageHandler)).execute(new String[]{"CancelOrder", CarGoesToPassenger.this.currentOrder.orderId});
                        }
                    }
                };

    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_car_to_passenger);
        setTitle(R.string.InfoMessage59);

        // The screen depends entirely on a stored order; without one it closes before the map is
        // requested, so onMapReady and the handlers never run.
        currentOrder = orderStorage.loadOrder();
        if (currentOrder == null) {
            finish();
            return;
        }

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        FloatingActionButton closeButton = (FloatingActionButton) findViewById(R.id.CloseButton);
        closeButton.setTag(closeButtonTag);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(cancelDialogId);
            }
        });


        FloatingActionButton callOrder = (FloatingActionButton) findViewById(R.id.ButtonCallOrder);
        callOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // phoneDial is dialed as a phone number, and the button is shown only when it is
                // non-empty. ACTION_VIEW on a tel: URI opens the dialer rather than placing the
                // call.
                Uri number = Uri.parse(String.format("tel:" + currentOrder.phoneDial));
                Intent dial = new Intent(Intent.ACTION_VIEW, number);
                startActivity(dial);
            }
        });
        // The same visibility rule is applied again in updateOrderView whenever a new order
        // arrives.
        if (this.currentOrder.phoneDial.equals("")) callOrder.setVisibility(View.INVISIBLE);
        else callOrder.setVisibility(View.VISIBLE);

        FloatingActionButton editOrderButton = (FloatingActionButton) findViewById(R.id.ButtonEditOrder);
        editOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit form is opened on top of this screen, which stays in place.
                Intent createForm = new Intent(CarGoesToPassenger.this, FormEditOrder.class);
                startActivity(createForm);
            }
        });

    }

    /**
     * Android calls this once per id and reuses the dialog on later showDialog calls, so the
     * confirmation text comes from statusComment as it was when the dialog was first created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = null;
        Dialog dialog = null;
        LinearLayout confOrderLayout;

        if (id == confirmDialogId) {

            builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.InfoMessage46));
            confOrderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_conf_order, null);
            ((TextView) confOrderLayout.findViewById(R.id.text_conf_order)).setText(Html.fromHtml(currentOrder.statusComment).toString());
            builder.setView(confOrderLayout);
            builder.setPositiveButton(getString(R.string.InfoMessage47), confirmListener);
            dialog = builder.create();
        } else if (id == cancelDialogId) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LabelButton3);
            confOrderLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.item_conf_order, null);
            ((TextView) confOrderLayout.findViewById(R.id.text_conf_order)).setText(R.string.ConfCancelOrder);
            builder.setView(confOrderLayout);
            builder.setPositiveButton(R.string.Button3CreditCardDialog, cancelListener);
            builder.setNegativeButton(R.string.Button1CreditCardDialog, cancelListener);
            dialog = builder.create();
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added leaves the options menu empty.
        return true;

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 dials AppConfig.phoneDial.
        if (item.getItemId() == 1) {
            Uri number = Uri.parse(String.format("tel:" + AppConfig.phoneDial));
            Intent dial = new Intent(Intent.ACTION_VIEW, number);
            startActivity(dial);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Unregisters from the scan service before unbinding, using the replyMessenger that was
     * registered, so the service stops sending updates while the screen is hidden.
     */
    protected void onPause() {
        Log.d("iTaxi", "onPause");
        try {
            if (serviceMessenger != null) {
                // message code understood by the scan service
                Message unregisterMessage = new Message();
                unregisterMessage.what = 65531;
                unregisterMessage.replyTo = replyMessenger;
                serviceMessenger.send(unregisterMessage);
            }
        } catch (RemoteException e) {
            // A dead service's exception may carry no message, which Log.e would not take.
            Log.e("iTaxi", "" + e.getMessage());
        }
        // connection is set by every bindScanService call, so it is non-null after any resume in
        // which binding code ran.
        if (connection != null) unbindService(connection);
        super.onPause();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);


    }


    /**
     * Binding happens before super.onResume, and an exception from either is logged instead of
     * thrown.
     */
    protected void onResume() {
        try {
            bindScanService();
            super.onResume();
        } catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }
    }
}
