package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Имя, телефон и почта. Банковские карты хранят здесь uuid карты в name, тип в phone и описание
 * (txt_info) в email.
 */
public class ClientInfo {
    public String uuid = "";
    public String type = "";
    public String info = "";
}
