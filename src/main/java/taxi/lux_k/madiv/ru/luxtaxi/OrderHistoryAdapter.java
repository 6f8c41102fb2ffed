/*
 * Renders past orders as rows with the time, car make and model, price, a route map and the
 * driver's photo. Both images are fetched lazily: getView starts an AsyncTask for each missing
 * image once the row has a measured width and marks the order so the request is not repeated. The
 * task stores the bitmap on the HistoryOrder and calls notifyDataSetChanged, so the list redraws
 * from the cached bitmap. Until a photo arrives, the row shows a default profile drawable.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import ru.madiv.salam.taxi.R;

public class OrderHistoryAdapter extends BaseAdapter {

    Context context;
    ArrayList<Object> items;
    LayoutInflater inflater;
    Handler handler = null;

    OrderHistoryAdapter(Context context, ArrayList<Object> items, Handler handler){
        this.context = context;
        this.items = items;
        this.handler = handler;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        HistoryOrder order = (HistoryOrder)getItem(position);
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_history_order_n1, parent, false);
        }

        ImageView routeMapView = (ImageView)view.findViewById(R.id.route_map);
        ImageView driverView = (ImageView)view.findViewById(R.id.driver_photo);

        TextView title = (TextView)view.findViewById(R.id.time_order);
        // The text fields pass through Html.fromHtml, so the order's strings may carry markup.
        title.setText(Html.fromHtml(order.tp));
        title = (TextView)view.findViewById(R.id.marka_model);
        title.setText(Html.fromHtml(order.tmarka + " " + order.tmodel));
        title = (TextView)view.findViewById(R.id.money);
        title.setText(Html.fromHtml(order.money));

        // This is set before the load check so a recycled row never keeps the previous order's
        // map; a null bitmap clears the image.
        routeMapView.setImageBitmap(order.routeMapBitmap);
        // A width of zero means the row has not been laid out yet, so the load is skipped and
        // tried again on a later getView. routeMapRequested stays 0 until a request actually
        // starts; once it is 1, nothing here resets it, so a failed download is not retried.
        if(order.routeMapBitmap == null && (routeMapView.getWidth() != 0 && order.routeMapRequested == 0)) {
            // The height keeps the view's aspect ratio at a width of 640 pixels: a view 1080 wide
            // and 540 high gives 640*540/1080 = 320, so size=640x320. Multiplying before dividing
            // keeps the integer result from truncating. order.route is appended directly after the
            // path style, so it has to carry its own separators.
            String routeUrl = "https://maps.googleapis.com/maps/api/staticmap?size=640x" + (640*routeMapView.getHeight()/routeMapView.getWidth()) + "&path=color:0x0f2DBAE4|weight:5" + order.route;
            RouteMapLoader mapLoader = new RouteMapLoader(routeMapView, order);
            mapLoader.execute(new String[]{routeUrl});
            order.routeMapRequested = 1;
        }

        // The route map view's width also serves as the readiness check for the photo.
        if(order.driverPhoto == null && (routeMapView.getWidth() != 0 && order.driverPhotoRequested == 0)) {
            String driverUrl = AppConfig.siteApiUrl
                                    + "/api_m/GetPhotoDriver/?APPID=" + AppConfig.appId
                                    + "&UUID=" + order.puuid;
            DriverPhotoLoader driverLoader = new DriverPhotoLoader(driverView, order, context);
            driverLoader.execute(new String[]{driverUrl});
            order.driverPhotoRequested = 1;
        }

        // This runs on every call so a recycled row shows either this order's photo or the
        // default.
        if(order.driverPhoto == null)
            driverView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile));
        else driverView.setImageBitmap(order.driverPhoto);

        return view;
    }

    /**
     * Downloads one bitmap from the URL passed to execute and caches it on the order as
     * driverPhoto.
     */
    private class DriverPhotoLoader extends AsyncTask {
        String appId = "";
        ImageView imageView = null;
        HistoryOrder order = null;

        public DriverPhotoLoader(ImageView imageView, HistoryOrder order, Context context) {
            this.imageView = imageView;
            this.order = order;
            this.appId = AppConfig.appId;
        }

        /**
         * Spaces are encoded as %20 before the URL is built; any failure, including a response
         * that is not an image, leaves the result null.
         */
        protected Bitmap loadPhoto(String... params) {
            Bitmap bmp = null;
            try {
                String urlDisplay = params[0];
                urlDisplay = urlDisplay.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlDisplay);

                URL url = new URL(urlDisplay);
                InputStream is = url.openStream();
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
         * Runs on the main thread through onPostExecute. A null result is stored too, so
         * driverPhoto stays null and the default image remains, while driverPhotoRequested stays
         * 1.
         */
        protected void showPhoto(Bitmap bmp) {
            try {
                imageView.setImageBitmap(bmp);
                order.driverPhoto = bmp;
                // Triggers getView for the visible rows, which now find the cached bitmap and show
                // it without a new request.
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The raw AsyncTask hands the varargs over as Object[]; the cast works because execute
            // is called with a String[].
            return loadPhoto((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showPhoto((Bitmap) bitmap);
        }
    }

    /**
     * Follows the same download-and-cache path as the photo loader, but stores into
     * routeMapBitmap.
     */
    private class RouteMapLoader extends AsyncTask {

        ImageView imageView = null;
        HistoryOrder order = null;

        public RouteMapLoader(ImageView imageView, HistoryOrder order) {
            this.imageView = imageView;
            this.order = order;
        }

        protected Bitmap loadRoute(String... params) {
            Bitmap bmp = null;
            try {
                String urlDisplay = params[0];
                urlDisplay = urlDisplay.replace(" ", "%20");
                Log.d("iTaxi", "StartLoad: " + urlDisplay);

                URL url = new URL(urlDisplay);
                InputStream is = url.openStream();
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

        protected void showRoute(Bitmap bmp) {
            try {
                imageView.setImageBitmap(bmp);
                order.routeMapBitmap = bmp;
                notifyDataSetChanged();
            } catch (Exception e) {
                Log.e("iTaxi", e.getMessage());
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadRoute((String[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showRoute((Bitmap) bitmap);
        }
    }
}
