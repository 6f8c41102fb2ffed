package taxi.lux_k.madiv.ru.luxtaxi;

/**
 * Every field starts empty, zero or false, never null.
 */
public class ListEntry {
    public String title=	"";
    public String subtitle= "";
    public double amount=0;
    public Boolean selected=false;
}
