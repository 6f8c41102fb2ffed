package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Шесть строк. LocationReporter и ScanTaxiService хранят в них координаты (см. там).
 */
public class ProfileData {
    public String id = "";
    public String lastName = "";
    public String firstName = "";
    public String patronymic = "";
    public String birthDate = "";
    public String photoUrl = "";
}
