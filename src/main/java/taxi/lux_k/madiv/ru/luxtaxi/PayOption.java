package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Вариант оплаты: название, системное имя (cash, card, points...), id, подпись и id карты.
 */
public class PayOption {
    public String name = "";
    public String sysName = "";
    public String id = "";
    public String caption = "";
    public String cardId = "";
}
