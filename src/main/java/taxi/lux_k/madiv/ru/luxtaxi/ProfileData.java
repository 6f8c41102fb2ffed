package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Шесть строк. LocationReporter и ScanTaxiService хранят в них координаты (см. там).
 */
public class ProfileData {
    public String latitude = "";
    public String altitude = "";
    public String longitude = "";
    public String precision = "";
    public String provider = "";
    public String errorMessage = "";
}
