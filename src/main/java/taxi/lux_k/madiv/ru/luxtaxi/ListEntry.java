/*
 * A plain record holding an id, a name, a numeric amount and a selection flag.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class ListEntry {
    public String id=	"";
    public String name= "";
    public double amount=0;
    public Boolean selected=false;
}
