/*
 * Records the wall-clock time in milliseconds at which each instance is created.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

public class TimeStamp {
    public long createdAt = System.currentTimeMillis();
}
