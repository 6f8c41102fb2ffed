package taxi.lux_k.madiv.ru.luxtaxi;

import android.graphics.Bitmap;

/**
 * Заказ из истории: поля ответа GetHistoryOrdersN1 под их именами, и загруженные картинки
 * (карта маршрута и фото водителя) с признаком, что запрос уже был.
 */
public class HistoryOrder {
    public String tp = "";
    public String money = "";
    public String os = "";
    public String typepay = "";
    public String start = "";
    public String stop = "";
    public String numzakaz = "";
    public String dist = "";
    public String puuid = "";
    public String pname = "";
    public String tmodel = "";
    public String tmarka = "";
    public String tuuid = "";
    public String route = "";
    public String dci = "";
    public Bitmap routeMapBitmap = null;
    public int routeMapRequested = 0;
    public Bitmap driverPhoto = null;
    public int driverPhotoRequested = 0;
}
