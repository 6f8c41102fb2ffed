/*
 * Displays the details of one order taken from the launching Intent's extras, then loads two
 * images over the network. onCreate copies string extras such as numzakaz, money, the car and the
 * route endpoints into the title and text views. onResume starts two background tasks: one builds
 * a static map request from the route extra, and the other fetches the driver photo by the puuid
 * extra. Each task opens its URL on a worker thread, decodes the stream into a Bitmap and hands it
 * to its ImageView in onPostExecute on the UI thread. The action bar is set up from
 * onCreateOptionsMenu, and its home button closes the activity.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import ru.madiv.salam.taxi.R;

public class FormDetailOrderInfo extends AppCompatActivity {

    /**
     * Turns on the title and the up arrow; a tap on the arrow reaches onOptionsItemSelected as
     * android.R.id.home.
     */
    public void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_order_detail_info);

        // Every view takes its text from the launching Intent's extras, so the caller must supply
        // an extras Bundle; the title is the numzakaz extra.
        setTitle(getIntent().getExtras().getString("numzakaz"));

        TextView txt = findViewById(R.id.money);
        txt.setText(getIntent().getExtras().getString("money"));
        txt = findViewById(R.id.typepay);
        txt.setText(getIntent().getExtras().getString("typepay"));

        txt = findViewById(R.id.marka);
        txt.setText(getIntent().getExtras().getString("tmarka"));
        txt = findViewById(R.id.model);
        txt.setText(getIntent().getExtras().getString("tmodel"));
        txt = findViewById(R.id.pname);
        txt.setText(getIntent().getExtras().getString("pname"));
        txt = findViewById(R.id.tp);
        txt.setText(getIntent().getExtras().getString("tp"));

        txt = findViewById(R.id.start);
        txt.setText(getIntent().getExtras().getString("start"));
        txt = findViewById(R.id.stop);
        txt.setText(getIntent().getExtras().getString("stop"));
        txt = findViewById(R.id.dci);
        txt.setText(getIntent().getExtras().getString("dci"));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Action bar setup happens when the options menu is first created; no menu items are
        // inflated here.
        setupActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up/home only closes this screen; the event is still passed on to the superclass
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ImageView imageViewRouteMap = findViewById(R.id.route_map);
        ImageView imageViewDriverPhoto = findViewById(R.id.driver_photo);

        // Both images are requested on every resume, so coming back to this screen downloads them
        // again.
        RouteMapTask routeMapTask = new RouteMapTask(imageViewRouteMap);
        routeMapTask.execute(new String[]{""});

        // The photo URL joins the site API base, AppConfig.appId and the puuid extra as query
        // parameters.
        String driverPhotoUrl = AppConfig.siteApiUrl+"/api_m/GetPhotoDriver/?APPID="+AppConfig.appId+"&UUID="
                +getIntent().getExtras().getString("puuid");

        DriverPhotoTask driverPhotoTask = new DriverPhotoTask(imageViewDriverPhoto, FormDetailOrderInfo.this);
        driverPhotoTask.execute(new String[]{driverPhotoUrl});

    }


    /**
     * Fetches a static route map whose pixel size follows the route_map view, and shows it in that
     * view.
     */
    private class RouteMapTask extends AsyncTask {

        ImageView imageView;

        public RouteMapTask(ImageView newImageView) {

            imageView = newImageView;

        }

        @Override
        protected Bitmap doInBackground(Object[] objects) {
            // execute was given a String[], which AsyncTask passes through as this Object[], so
            // the cast holds.
            return loadRouteMap((String[])objects);
        }

        protected Bitmap loadRouteMap(String... urls) {

            final String URL = urls[0];

            Bitmap bitmap = null;

            // wait until the view has been laid out so its size is known
            while (imageView.getHeight()==0){
                // The poll runs on the worker thread and checks every 500 ms; an interrupt is only
                // logged and the wait goes on.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e){
                    e.printStackTrace();
                }
            }

            // The width is fixed at 640 and the height keeps the view's aspect ratio in integer
            // math: a 1080 by 540 view gives 640*540/1080 = 320, so size=640x320. The route extra
            // is appended directly after the path style.
            String googleMapUrl = "http://maps.googleapis.com/maps/api/staticmap" +
                    "?size=640x" + 640 * imageView.getHeight() / imageView.getWidth() +
                    "&path=color:0x0f2DBAE4|weight:5" + getIntent().getExtras().getString("route");

            Log.d("iTaxi",googleMapUrl);

            try {
                // Spaces are escaped because the URL constructor does not encode them.
                String urlstr = googleMapUrl.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlstr);
                URL url = new URL(urlstr);
                InputStream in;
                in = url.openStream();

                // decodeStream returns null when the bytes are not an image; that case is only
                // logged, and null is returned.
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    Log.d("iTaxi", "FinishLoad: " + urlstr);
                } else {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Object o) {
            // onPostExecute runs on the UI thread, so the ImageView can be changed here.
            showBitmap((Bitmap)o);
        }

        protected void showBitmap(Bitmap bitmap) {
            try {
                // A null bitmap is passed through as well, unlike in DriverPhotoTask.
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }

    };

    /**
     * Downloads the driver photo from the URL given to execute and shows it only if it decodes.
     */
    private class DriverPhotoTask extends AsyncTask {

        ImageView imageView;
        String appId = "";

        public DriverPhotoTask(ImageView newImageView, Context context) {

            imageView = newImageView;
            appId = AppConfig.appId;

        }

        @Override
        protected Bitmap doInBackground(Object[] objects) {
            // The cast works for the same reason as in RouteMapTask: execute received a String[].
            return loadBitmap((String[])objects);
        }

        protected Bitmap loadBitmap(String... urls) {

            final String URL = urls[0];

            Bitmap bitmap = null;

            try {
                String urlstr = URL.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlstr);
                URL url = new URL(urlstr);
                InputStream in;
                in = url.openStream();

                bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    Log.d("iTaxi", "FinishLoad: " + urlstr);
                } else {
                    Log.d("iTaxi", "FinishLoad ERROR ");
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Object o) {
            showBitmap((Bitmap)o);
        }

        protected void showBitmap(Bitmap bitmap) {
            try {
                // A failed download leaves whatever the view already shows.
                if(bitmap!=null) {
                    imageView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }

    };

}
