/*
 * Lets the user pick a point on a map and hands the address found there back to the caller.
 * onCreate reads the starting Lat and Lon from the intent and requests the map; onMapReady falls
 * back to saved coordinates, places the markers and starts the first lookup. Every camera move or
 * tap starts a NearStreetTask tagged with a fresh requestId, and GeocodeReplyHandler, fed through
 * replyMessenger, keeps only the reply for the current id, stores it in selectedAddress and shows
 * its street and number. The floating button returns selectedAddress's fields with result code 1
 * and closes the screen.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.madiv.salam.taxi.R;

public class AddressOnMap extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set in onMapReady; the camera and click listeners that use it are registered only after it
     * is known to be non-null.
     */
    private GoogleMap map;

    private MarkerOptions pointMarkerOptions=null;
    private Marker pointMarker=null;
    /**
     * Marks the point being looked up: it follows the camera target and jumps to tapped points.
     */
    private Marker personMarker=null;
    private CameraPosition cameraPosition=null;
    /**
     * Starts empty, gets Lat and Lon written into it as the camera moves or the map is tapped, and
     * is replaced whole when a lookup reply is parsed.
     */
    private AddressData selectedAddress =new AddressData();
    /**
     * Holds only the lookup started by the latest camera move, so the next move can cancel it
     * before starting its own.
     */
    NearStreetTask streetTask=null;
    /**
     * Id of the latest lookup; only its reply is shown. It is regenerated on every camera move
     * and tap.
     */
    String requestId="";
    /**
     * Starting point; a latitude of 0 is treated as no known location in onMapReady.
     */
    double lat=0;
    double lon=0;
    /**
     * Set by onCreate when the intent has no parseable Lat or Lon, which makes onMapReady fall
     * back to saved coordinates.
     */
    Boolean locationUnknown=false;


    /**
     * If no lookup reply has arrived yet, the caller gets only the last moved or tapped point's
     * Lat and Lon, the other fields empty, still with result code 1.
     */
    View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            Bundle b = new Bundle();

            if (selectedAddress != null) {
                b.putString("AdminRegion", selectedAddress.adminRegion);
                b.putString("CountryName", selectedAddress.countryName);
                b.putString("FullName", selectedAddress.fullName);
                b.putString("Lat", selectedAddress.lat);
                b.putString("Lon", selectedAddress.lon);
                b.putString("LocalityName", selectedAddress.locality);
                b.putString("PremiseNumber", selectedAddress.home);
                b.putString("ShortName", selectedAddress.shortName);
                b.putString("ThoroughfareName", selectedAddress.street);
                Log.e("iTaxi", "MAP=>" + selectedAddress.lat);
            }
            intent.putExtras(b);
            setResult(1, intent);
            finish();
        }
    };


    /**
     * A tap moves the person marker and starts a lookup for the tapped point under a fresh request
     * id. Unlike camera moves, this task is not kept in streetTask, so a later camera move cannot
     * cancel it; its reply is then dropped as stale.
     */
    GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick (LatLng latLng) {
            try {
                personMarker.setVisible(true);
                // Stored as decimal strings, the same form selectClickListener puts into the
                // result Bundle.
                selectedAddress.lat=""+latLng.latitude;
                selectedAddress.lon=""+latLng.longitude;
                personMarker.setPosition(new LatLng(latLng.latitude,latLng.longitude));
                requestId=generateRequestId();
                (new NearStreetTask(AddressOnMap.this,replyMessenger)).execute("FindNearStreet",""+latLng.latitude,""+latLng.longitude,requestId);
                TextView addressMap = (TextView) findViewById(R.id.street_find_on_map);
                addressMap.setText(R.string.InfoMessage57);
            } catch (Exception e){
                 Log.e("iTaxi","Ошибка "+e.getMessage());
            }

        }
    };


    @SuppressLint("ResourceType")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        View mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getView();
        if (map == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("iTaxi","Карта проинициализированна");
            try {
                // Shows the device position; the SecurityException raised without location
                // permission is ignored so the map still opens.
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
            }
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.getUiSettings().setCompassEnabled(true);
            if (mapView != null &&
                    mapView.findViewById(Integer.parseInt("1")) != null) {
                Log.e("iTaxi", "FIND");
                // Get the button view
                View locationButton = ((View) mapView.findViewById(Integer.parseInt("1")).getParent()).findViewById(Integer.parseInt("2"));
                // and move it to the bottom
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                layoutParams.setMargins(0, 0, 30, 300);
            }
            // Map padding is in pixels; reserving 240 at the bottom keeps map controls out of that
            // strip and shifts the camera's target point above the view's middle.
            map.setPadding(0,0,0,240);
            // Fallback order is last_lat/last_lon, then ip_lat/ip_lon, then the AppConfig
            // defaults; if parsing throws, lat and lon keep whatever values they already held.
            if(locationUnknown || lat==0){
                try{
                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                    lat=Float.parseFloat(sharedPrefs.getString("last_lat", sharedPrefs.getString("ip_lat", AppConfig.defaultLatitude)));
                    lon=Float.parseFloat(sharedPrefs.getString("last_lon", sharedPrefs.getString("ip_lon", AppConfig.defaultLongitude)));
                } catch (Exception e){
                    Log.e("iTaxi",e.getMessage());
                }
            }

            pointMarkerOptions = new MarkerOptions();
            pointMarkerOptions.position(new LatLng(lat, lon));
            pointMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pointonmap));
            pointMarker=map.addMarker(pointMarkerOptions);
            pointMarker.setVisible(false);

            MarkerOptions personMarkerOptions = new MarkerOptions();
            personMarkerOptions.position(new LatLng(lat, lon));
            personMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.persononmap));
            personMarker=map.addMarker(personMarkerOptions);

            // With lat still 0 no lookup runs and the camera is left where the map put it;
            // otherwise the point is looked up and the camera jumps to it at zoom 17.
            if(lat==0) {
                personMarker.setVisible(false);
            } else {
                personMarker.setVisible(true);
                requestId=generateRequestId();
                (new NearStreetTask(AddressOnMap.this,replyMessenger)).execute("FindNearStreet",""+lat,""+lon,requestId);
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))
                        .zoom(17.0F)
                        .build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }

            // Hidden regardless of the branch above; onMapClick is the only place in this class
            // that makes it visible again.
            personMarker.setVisible(false);
            // Each move first writes the new target into selectedAddress, so picking before a
            // reply still returns the current centre, then cancels the previous tracked task and
            // starts a new one under a fresh id; any reply from the cancelled task no longer
            // matches requestId and is dropped.
            map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange (CameraPosition position) {
                    try {
                        selectedAddress.lat=""+map.getCameraPosition().target.latitude;
                        selectedAddress.lon=""+map.getCameraPosition().target.longitude;
                        personMarker.setPosition(new LatLng(map.getCameraPosition().target.latitude,map.getCameraPosition().target.longitude));
                        if(streetTask!=null){
                            streetTask.cancel(true);
                            streetTask=null;
                        }
                        requestId=generateRequestId();
                        streetTask=new NearStreetTask(AddressOnMap.this,replyMessenger);
                        streetTask.execute("FindNearStreet",""+map.getCameraPosition().target.latitude,""+map.getCameraPosition().target.longitude,requestId);
                        TextView addressMap = (TextView) findViewById(R.id.street_find_on_map);
                        // Status text shown while the lookup for the new centre is pending; the
                        // reply handler replaces it.
                        addressMap.setText(getResources().getString(R.string.InfoMessage11));
                    } catch (Exception e){
                        Log.e("iTaxi","Ошибка "+e.getMessage());
                    }

                }
            });
            map.setOnMapClickListener(mapClickListener);

        }
    }

    public void setupActionBar() {
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        ab.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        ab.setDisplayShowTitleEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns a random UUID with its hyphens removed, e.g. a 36-character value with four hyphens
     * becomes 32 hex characters; the loop ends when indexOf returns -1, and a UUID string never
     * starts with a hyphen.
     */
    public String generateRequestId(){
        StringBuilder GUIDString = new StringBuilder(UUID.randomUUID().toString());
        int index=GUIDString.indexOf("-");
        while (index>0){
            GUIDString.deleteCharAt(index);
            index=GUIDString.indexOf("-");
        }
        return GUIDString.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addrr_on_map);
        // A missing extras bundle or a missing or non-numeric Lat or Lon throws here and sets
        // locationUnknown; lat may already hold a value if only Lon failed.
        Bundle b = getIntent().getExtras();
        try{
            lat=Float.parseFloat(b.getString("Lat"));
            lon=Float.parseFloat(b.getString("Lon"));
        } catch (Exception e){
            Log.e("iTaxi",e.getMessage());
            locationUnknown=true;
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later on the main thread, after lat and lon above have been read.
        mapFragment.getMapAsync(this);

        FloatingActionButton closeBttn=(FloatingActionButton) findViewById(R.id.apple_street_find);
        // The floating button returns the chosen address through selectClickListener instead of
        // only closing.
        closeBttn.setOnClickListener(selectClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupActionBar();
        return true;
    }

    /**
     * Accepts only arg1 == 3 replies whose ActionName is FindNearStreet and whose uuid is the
     * latest requestId, so a stale reply cannot replace a newer lookup's address.
     */
    class GeocodeReplyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if(msg.arg1==3){
                if(data.getString("ActionName").equals("FindNearStreet") && requestId.equals(data.getString("uuid"))){
                    AddressData findAddrObj=null;
                    Log.d("iTaxi","Пришел ответ по ближайшим объектам");

                    // MessageText is expected to be a JSON object with a results array, each entry
                    // carrying address_components and geometry.location.
                    String resultMessage=data.getString("MessageText");
                    try {

                        JSONObject result =new JSONObject(resultMessage);
                        JSONArray addressArray = result.getJSONArray("results");
                        // Results come most specific first, so only the first one is kept.
                        for(int i=0; i<addressArray.length() && findAddrObj==null; i++){
                            JSONObject addressObject = addressArray.getJSONObject(i);
                            findAddrObj = new AddressData();
                            JSONArray addressComArray = addressObject.getJSONArray("address_components");
                            for(int j=0; j<addressComArray.length(); j++){
                                JSONObject addressComObject = addressComArray.getJSONObject(j);
                                // Each component's types array is matched as JSON text by
                                // substring; a match inside it gives an index above 0, e.g.
                                // ["route"] finds route at index 2.
                                if(addressComObject.getString("types").indexOf("street_number")>0)
                                    findAddrObj.home=addressComObject.getString("short_name");
                                if(addressComObject.getString("types").indexOf("route")>0)
                                    findAddrObj.street=addressComObject.getString("short_name");
                                if(addressComObject.getString("types").indexOf("locality")>0)
                                    findAddrObj.locality=addressComObject.getString("short_name");
                                if(addressComObject.getString("types").indexOf("country")>0)
                                    findAddrObj.countryName=addressComObject.getString("short_name");
                            }
                            // Coordinates come from the result's own geometry, so after a reply
                            // selectedAddress holds the found address's location rather than the
                            // exact camera or tap point.
                            JSONObject geometryObject = addressObject.getJSONObject("geometry");
                            JSONObject locationObject = geometryObject.getJSONObject("location");
                            findAddrObj.lat=locationObject.getString("lat");
                            findAddrObj.lon=locationObject.getString("lng");
                            Log.d("iTaxi",""+i+" "+addressObject.getString("types")+" "+addressObject.getString("formatted_address")+" "+locationObject.getString("lat")+" "+locationObject.getString("lng"));
                        }
                    } catch (JSONException e) {
                        Log.d("iTaxi","Ошибка "+e.getMessage());
                        Log.e("iTaxi",resultMessage);
                    }
                    // An empty results array leaves findAddrObj null, so the InfoMessage58 text is
                    // shown and the previous selectedAddress is kept.
                    if(findAddrObj != null)
                    {
                        TextView addressMap = (TextView) findViewById(R.id.street_find_on_map);
                        addressMap.setText(findAddrObj.street+" "+findAddrObj.home);
                        // The next camera move or tap writes its lat and lon into this same
                        // object.
                        selectedAddress=findAddrObj;
                    } else {
                        TextView addressMap = (TextView) findViewById(R.id.street_find_on_map);
                        addressMap.setText(R.string.InfoMessage58);
                    }
                }
            }

        }
    }

    /**
     * Created during field initialisation on the main thread, so the handler and all its view
     * updates run on the main looper.
     */
    final Messenger replyMessenger = new Messenger(new GeocodeReplyHandler());

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The Up arrow closes without setting a result, unlike the floating button.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
