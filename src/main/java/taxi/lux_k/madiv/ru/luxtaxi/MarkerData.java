package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Name, base price and distance price kept together with a marker.
 */
public class MarkerData {
    String uuid = "";
    float lat = 0;
    float lon = 0;
    com.google.android.gms.maps.model.Marker marker = null;
}
