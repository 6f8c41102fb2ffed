/*
 * Activity shown after a trip that fills the car make, model, price and driver name from the
 * launching Intent's extras. The rider can rate the trip and leave a comment, and a payment link
 * passed in is opened once. Each resume starts two background downloads: a route map sized to the
 * map view and the driver's photo. The close button sends the rating through ApiTask, deletes the
 * order from OrderDatabase by its UUID and finishes the activity, even if sending fails.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import ru.madiv.salam.taxi.R;

public class mFinishOrder extends android.support.v7.app.AppCompatActivity {

    String orderUuid ="";
    String paymentUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.form_finish_order);
        setTitle("Оценка и оплата");

        // The Intent must carry extras; getExtras returns null when there are none, and the next
        // call would then throw.
        Bundle extras = getIntent().getExtras();
        orderUuid = extras.getString("UUID_ID");

        TextView textView = (TextView) findViewById(R.id.marka);
        textView.setText(extras.getString("tmarka"));
        textView = (TextView)findViewById(R.id.model);
        textView.setText(extras.getString("tmodel"));
        textView = (TextView)findViewById(R.id.money);
        // The price shown here is read from the key "extra".
        textView.setText(extras.getString("extra"));
        textView = (TextView)findViewById(R.id.pname);
        textView.setText(extras.getString("pname"));

        FloatingActionButton closeButton = (FloatingActionButton) findViewById(R.id.CloseButton);
        closeButton.setTag(1);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    RatingBar ratingBar = (RatingBar) findViewById(R.id.feedback_rating);
                    EditText editText = (EditText) findViewById(R.id.feedback_comment);
                    // The rating is sent as ratingBar.getProgress(), whose value depends on the
                    // bar's step size; with the default step of 0.5, a four-star rating sends 8.
                    new ApiTask(mFinishOrder.this, null).execute(new String[]{"FeedBackOrder", orderUuid, ratingBar.getProgress() + "", editText.getText().toString()});
                    // The local order is removed as soon as the request is queued, without waiting
                    // for the server's answer.
                    new OrderDatabase(mFinishOrder.this).deleteOrder(orderUuid);
                } catch(Exception e){
                    Log.e("iTaxi", "Ошибка " + e.getMessage());
                }
                // This sits outside the try so the activity closes even when building or sending
                // the feedback throws.
                mFinishOrder.this.finish();
            }
        });

        // onResume opens this link and then clears the field, so it is shown only once per
        // activity instance.
        paymentUrl = extras.getString("URLWebMoney","");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("iTaxi", "onPause");
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            ImageView mapView = (ImageView) findViewById(R.id.route_map);
            ImageView driverPhotoView = (ImageView) findViewById(R.id.driver_photo);

            // Both downloads start on each resume, so returning to the activity fetches the map
            // and photo again.
            RouteMapTask rmt = new RouteMapTask(mapView);
            // RouteMapTask builds the request address itself from the view size and the route
            // extra.
            rmt.execute(new String[]{""});

            DriverPhotoTask dpt = new DriverPhotoTask(driverPhotoView, this);
            String url = AppConfig.siteApiUrl + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId + "&UUID=" + getIntent().getExtras().getString("puuid");
            dpt.execute(new String[]{url});

            // An empty paymentUrl, the default when the extra is absent, means there is no payment
            // page to open.
            if(!this.paymentUrl.equals("")) {
                Uri address = Uri.parse(this.paymentUrl);
                Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                // The link opens in whichever app handles ACTION_VIEW for that URI, such as a
                // browser; the field is then cleared so later resumes skip it.
                startActivity(openlink);
                this.paymentUrl = "";
            }
        }catch (Exception e) {
            Log.e("iTaxi", e.getMessage());
        }

    }


    /**
     * Downloads the driver photo from the given URL in the background and shows it only if
     * decoding produced a bitmap, so a failure leaves the view as the layout set it.
     */
    private class DriverPhotoTask extends AsyncTask {
        String appId = "";
        ImageView imageView = null;
        public DriverPhotoTask(ImageView imageView, Context context) {
            this.imageView = imageView;
            this.appId = AppConfig.appId;
        }
        protected Bitmap loadPhoto(String... params) {
            Bitmap bmp = null;
            try {
                String urlDisplay = params[0];
                urlDisplay = urlDisplay.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlDisplay);
                URL photoUrl = new URL(urlDisplay);
                InputStream is = photoUrl.openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                if(bmp != null)
                    Log.d("iTaxi", "FinishLoad: " + urlDisplay);
                else
                    Log.d("iTaxi", "FinishLoad ERROR ");
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            return bmp;
        }
        protected void showPhoto(Bitmap bmp) {
            if(bmp != null) {
                try {
                    imageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    Log.e("iTaxi", e.getMessage());
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return loadPhoto((String[]) params);
        }
        @Override
        protected void onPostExecute(Object bitmap) {
            showPhoto((Bitmap) bitmap);
        }
    }

    /**
     * Waits until the map view is measured, then requests a static map whose height matches the
     * view's aspect ratio at 640 pixels wide.
     */
    private class RouteMapTask extends AsyncTask {

        ImageView mapView = null;

        public RouteMapTask(ImageView mapView) {
            this.mapView = mapView;
        }

        protected Bitmap loadMap(String... params) {
            String url = params[0];
            // the map size depends on the view, so wait until it has been laid out
            while(mapView.getHeight() == 0) {
                try {
                    // The height is polled every 500 ms on the background thread, so the download
                    // starts at most about half a second after layout.
                    Thread.sleep(500);
                } catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // Example: a map view 720 wide and 360 high gives 640*360/720 = 320, so size=640x320;
            // multiplying before dividing keeps the integer result from truncating.
            String urlDisplay = "https://maps.googleapis.com/maps/api/staticmap?size=640x" +
                    (640*mapView.getHeight()/mapView.getWidth()) + "&path=color:0x0f2DBAE4|weight:5" + getIntent().getExtras().getString("route");
            Log.d("iTaxi", urlDisplay);
            Bitmap bmp = null;
            try {
                // Only spaces are encoded, as %20; all other characters in the route extra are
                // sent as given.
                urlDisplay = urlDisplay.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlDisplay);

                URL mapUrl = new URL(urlDisplay);
                InputStream is = mapUrl.openStream();
                bmp = BitmapFactory.decodeStream(is);
                is.close();
                if(bmp != null)
                    Log.d("iTaxi", "FinishLoad: " + urlDisplay);
                else
                    Log.d("iTaxi", "FinishLoad ERROR ");
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
            return bmp;
        }

        /**
         * A null bitmap clears the view.
         */
        protected void showMap(Bitmap bmp) {
            try {
                mapView.setImageBitmap(bmp);
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showMap((Bitmap) bitmap);
        }
    }
}
