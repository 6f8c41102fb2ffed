/*
 * Shows a map and keeps the street under its centre as the pickup. onStart adds the map fragment
 * and asks MainActivity for the map, which then calls setupMap. Every camera move calls
 * findStreet. findStreet cancels the previous NearStreetTask, stores a new requestId and starts a
 * lookup. replyMessenger accepts only the reply carrying that id, parses it through MainActivity
 * and sets the pickup. onActivityResult handles an address picked in the search screen instead.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

import ru.madiv.salam.taxi.R;

/**
 * Первый экран при AppConfig.showStartMap==1: карта, улица под её центром (FindNearStreet) и
 * кнопка к форме заказа. Найденная улица становится адресом подачи; нажатие на неё открывает
 * поиск адреса.
 */
public class StreetFindFragment extends Fragment {
    /**
     * Stays null until setupMap runs. onStart uses this to decide whether to ask for the map
     * again.
     */
    GoogleMap map = null;
    /**
     * Only the latest lookup is kept, so that the next camera move can cancel it.
     */
    NearStreetTask streetTask = null;
    /**
     * Id последнего запроса улицы; ответы на прежние запросы не показываются.
     */
    String requestId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_street_find, container, false);
        view.findViewById(R.id.street_find_on_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openAddressSearch();
            }
        });
        view.findViewById(R.id.street_find_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showOrderFragment(0);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment has to be hosted by MainActivity. Every cast here and below depends on
        // that.
        MainActivity activity = (MainActivity) getActivity();
        // Карта - support-фрагмент в контейнере R.id.map этого экрана; showOrderFragment убирает её.
        if (activity.getSupportFragmentManager().findFragmentById(R.id.map) == null)
            activity.getSupportFragmentManager().beginTransaction().add(R.id.map, SupportMapFragment.newInstance()).commitNow();
        // Карта придёт в MainActivity.onMapReady, а оттуда в setupMap.
        if (map == null && activity.getMapView() != null)
            activity.getMap();
    }

    /**
     * Камера - на последнее известное место, и при каждом её движении ищем улицу в центре.
     */
    public void setupMap(GoogleMap googleMap) {
        map = googleMap;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The last position is stored as strings in preferences, with the configured defaults as
        // the fallback. A non-numeric value would make parseDouble throw.
        LatLng target = new LatLng(Double.parseDouble(prefs.getString("last_lat", AppConfig.defaultLatitude)),
                Double.parseDouble(prefs.getString("last_lon", AppConfig.defaultLongitude)));
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(target).zoom(17.0F).build()));
        // The first lookup is started explicitly, because the listener is attached only after the
        // camera has moved.
        findStreet(target);
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                findStreet(position.target);
            }
        });
    }

    /**
     * Адрес, выбранный в поиске (MainActivity.openAddressSearch, код 2), становится адресом подачи,
     * как в OrderMenuFragment, и показывается под картой.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores other request codes and results without data, such as a cancelled search.
        if (requestCode != 2 || data == null)
            return;
        Bundle b = data.getExtras();
        Order order = ((MainActivity) getActivity()).order;
        order.sourceCountry = b.getString("CountryName");
        order.sourceLocality = b.getString("LocalityName");
        order.sourceStreet = b.getString("ThoroughfareName");
        order.sourceHouse = b.getString("PremiseNumber");
        order.sourcePorch = b.getString("Porch");
        order.sourceComment = b.getString("Comment");
        // Lat and Lon arrive as strings and are narrowed to float. A missing value makes the parse
        // throw.
        order.sourceLat = Float.parseFloat(b.getString("Lat"));
        order.sourceLon = Float.parseFloat(b.getString("Lon"));
        ((TextView) getView().findViewById(R.id.street_find_on_map)).setText(order.sourceStreet + " " + order.sourceHouse);
    }

    void findStreet(LatLng target) {
        // Cancelling may not stop a request that is already in flight. The requestId check in the
        // handler drops its late reply.
        if (streetTask != null)
            streetTask.cancel(true);
        // A fresh random id for each lookup is sent as the fourth argument. The reply carries it
        // back under "uuid".
        requestId = UUID.randomUUID().toString();
        streetTask = new NearStreetTask(getActivity(), replyMessenger);
        // Latitude and longitude are passed as Java's decimal text of the doubles.
        streetTask.execute(new String[]{"FindNearStreet", "" + target.latitude, "" + target.longitude, requestId});
        ((TextView) getView().findViewById(R.id.street_find_on_map)).setText(R.string.InfoMessage11);
    }

    /**
     * Ответ FindNearStreet разбирает MainActivity.nearStreetAddress: адрес дома становится адресом подачи.
     */
    final Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            View view = getView();
            // Drops replies that are not the API reply kind (arg1 3), that arrive after the view
            // is gone, or that answer an older lookup.
            if (msg.arg1 != 3 || view == null || !requestId.equals(data.getString("uuid")))
                return;
            MainActivity activity = (MainActivity) getActivity();
            AddressData element = activity.nearStreetAddress(data.getString("MessageText"));
            TextView streetView = (TextView) view.findViewById(R.id.street_find_on_map);
            // With no parsed address, a message is shown and the pickup stays as it was.
            if (element == null) {
                streetView.setText(R.string.InfoMessage58);
                return;
            }
            streetView.setText(element.street + " " + element.home);
            // The pickup changes only when a house address was parsed.
            activity.setPickup(element);
        }
    });
}
