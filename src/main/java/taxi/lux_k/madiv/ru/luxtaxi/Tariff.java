package taxi.lux_k.madiv.ru.luxtaxi;

import java.util.ArrayList;

/**
 * Тариф: название, комментарий, типы оплаты и опции.
 */
public class Tariff {
    /** UUID тарифа */
    public String uuid = "";
    /** Название тарифа */
    public String name = "";
    /** Комментарий по тарифу */
    public String comment = "";
    /** Возможные типы оплаты */
    public ArrayList<PayOption> paymentTypes = new ArrayList<PayOption>();
    /** Доступные при тарифе опции (комплектации) */
    public ArrayList<ListEntry> equipments = new ArrayList<ListEntry>();
}
