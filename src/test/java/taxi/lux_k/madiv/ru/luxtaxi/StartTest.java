/*
 * Launches MainActivity, waits until the application's tariff list is loaded from the server, then
 * checks that the first tariff is "Эконом" and that the screen text includes InfoMessage13. The
 * screen dump is printed so a failure can be read.
 */
package taxi.lux_k.madiv.ru.luxtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startShowsOrderFormDrawerAndLoadsTariffs() {
        MainActivity main = launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        waitUntil("tariffs", () -> mApp.tariffs.size() > 0);
        String shown = screen(main);
        System.out.println(shown);
        assertEquals("Эконом", mApp.tariffs.get(0).name);
        assertTrue(shown, shown.contains(main.getString(ru.madiv.salam.taxi.R.string.InfoMessage13)));
    }
}
