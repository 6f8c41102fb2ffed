package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Банковская карта клиента: uuid карты, тип и описание (txt_info).
 */
public class ClientInfo {
    public String uuid = "";
    public String type = "";
    public String info = "";
}
