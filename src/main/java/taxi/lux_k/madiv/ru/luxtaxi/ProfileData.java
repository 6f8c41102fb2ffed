package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Местоположение строками: широта, высота, долгота, точность, источник и текст ошибки. Его
 * передают LocationReporter и ScanTaxiService.
 */
public class ProfileData {
    public String latitude = "";
    public String altitude = "";
    public String longitude = "";
    public String precision = "";
    public String provider = "";
    public String errorMessage = "";
}
