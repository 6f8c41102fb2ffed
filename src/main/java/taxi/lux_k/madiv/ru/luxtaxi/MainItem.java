package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Строка формы заказа: тип строки, надпись, значение, иконка и признак (для строки расчёта - идёт
 * расчёт).
 */
public class MainItem {
    public int id = 0;
    public String title = "";
    public String value = "";
    public int icon = 0;
    public Boolean loading = false;

    public MainItem(int id, String title, String value, int icon, Boolean loading) {
        this.id = id;
        this.title = title;
        this.value = value;
        this.icon = icon;
        this.loading = loading;
    }
}
