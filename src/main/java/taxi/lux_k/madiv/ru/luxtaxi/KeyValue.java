package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Пара ключ - значение (пункт меню: надпись и код действия).
 */
public class KeyValue {
    public String key = "";
    public String value = "";

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
