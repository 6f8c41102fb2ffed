package taxi.lux_k.madiv.ru.luxtaxi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not a test): runs the app as its users start it, in its host. Robolectric
 * launches the manifest's launcher activity against the stand-in server on a free loopback port,
 * lets the start's requests finish, writes the screen to target/start-screen.png and prints what
 * it shows. Run: mvn -B -q test -Dtest=StartApp
 */
@Config(qualifiers = "ru-w411dp-h914dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = launchMain().get();
        TMainClassApp mApp = (TMainClassApp) main.getApplication();
        waitUntil("the tariffs from the server", () -> mApp.tariffs.size() > 0);
        for (int i = 0; i < 25; i++) waitUntil("the screen", () -> true);

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start-screen.png; it shows:");
        System.out.println(screen(main));
    }
}
