package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Адрес: полное и краткое имя, координаты, страна, город, регион, улица, дом, подъезд, объект и
 * примечание. Строки пустые с самого начала, никогда не null.
 */
public class AddressData {
    public int id = 0;
    public String fullName = "";
    public String shortName = "";
    public String lat = "";
    public String lon = "";
    public String countryName = "";
    public String locality = "";
    public String adminRegion = "";
    public String street = "";
    public String home = "";
    public String porch = "";
    public String objectName = "";
    public String note = "";
}
