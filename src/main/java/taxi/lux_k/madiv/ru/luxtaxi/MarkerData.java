package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * A nearby car: its uuid and position, kept together with its marker.
 */
public class MarkerData {
    String uuid = "";
    float lat = 0;
    float lon = 0;
    com.google.android.gms.maps.model.Marker marker = null;
}
