package bd.globalit.nexora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: launches the app as Android does, from the manifest's launcher intent, then does
 * the Qt side's part: scans -Dnexora.image=FILE and prints -Dnexora.html=FILE (title from
 * -Dnexora.title, else the file's name).
 * Run with: mvn -q test -Pstart -Dnexora.image=FILE -Dnexora.html=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class NexoraStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        System.out.println("started: " + activity.getClass().getName());

        String image = System.getProperty("nexora.image", "");
        if (!image.isEmpty()) {
            System.out.println("barcode: " + BarcodeScanner.scanBarcode(image));
        }
        String html = System.getProperty("nexora.html", "");
        if (!html.isEmpty()) {
            Path file = Paths.get(html);
            String title = System.getProperty("nexora.title", file.getFileName().toString());
            boolean posted = NexoraActivity.printHtml(title,
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            System.out.println("printHtml returned " + posted);
            // The print runs on the main looper, with a receipt's compose step on its own thread.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
        }
    }
}
