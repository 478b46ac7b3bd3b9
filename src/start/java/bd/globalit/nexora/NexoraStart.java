/*
 * Runs the app in Robolectric as a program rather than a check: it starts the activity that the
 * launcher intent names, then scans an image and prints an HTML file when system properties name
 * them. After printing it steps the main looper until ShadowPrintManager holds a job that has
 * ended or the rounds run out. It then reports the job's state and, for a completed job, opens the
 * saved file with PDFBox to report its page count and first page size. Nothing is asserted.
 */
package bd.globalit.nexora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.print.PrintJob;

import bd.globalit.nexora.stubs.AndroidKeyStoreStandIn;
import bd.globalit.nexora.stubs.ShadowPrintManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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
 * -Dnexora.title, else the file's name), then says where the print stand-in saved the PDF and its
 * page size.
 * Run with: mvn -q test -Pstart -Dnexora.image=FILE -Dnexora.html=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class NexoraStart {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, as Robolectric captures it, to standard output, so the
        // app's logs show between the lines printed here.
        ShadowLog.stream = System.out;
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher's class name is loaded and checked to be an Activity; asSubclass throws
        // ClassCastException if it is not one.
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
            // With no nexora.title the title is the bare file name with its extension, for example
            // receipt.html for /tmp/receipt.html.
            String title = System.getProperty("nexora.title", file.getFileName().toString());
            boolean posted = NexoraActivity.printHtml(title,
                    new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            System.out.println("printHtml returned " + posted);
            // The print runs on the main looper, with a receipt's compose step on its own thread.
            PrintJob job = null;
            // At most 300 rounds, each moving the main looper's clock 100 ms on and sleeping 20 ms
            // of real time, so the wait is 30 s of looper time and at least 6 s of wall time. The
            // loop stops as soon as a job exists and has ended.
            for (int i = 0; i < 300 && (job == null || !ended(job)); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                job = ShadowPrintManager.lastJob;
            }
            if (job == null) {
                System.out.println("no print job was handed on");
                return;
            }
            System.out.println("print job '" + ShadowPrintManager.lastJobName + "': "
                    + (job.isCompleted() ? "completed" : job.isFailed() ? "failed"
                    : job.isCancelled() ? "cancelled" : "not finished"));
            File pdf = ShadowPrintManager.lastJobFile;
            if (job.isCompleted()) {
                try (PDDocument doc = Loader.loadPDF(pdf)) {
                    PDRectangle page = doc.getPage(0).getMediaBox();
                    // Points convert at 72 per inch and 25.4 mm per inch: an A4 width of 595.3 pt
                    // prints as 210.0 mm.
                    System.out.printf("saved: %s, %d page(s) of %.1f x %.1f pt (%.1f x %.1f mm)%n",
                            pdf.getAbsolutePath(), doc.getNumberOfPages(), page.getWidth(), page.getHeight(),
                            page.getWidth() * 25.4f / 72f, page.getHeight() * 25.4f / 72f);
                }
            }
        }
    }

    private static boolean ended(PrintJob job) {
        return job.isCompleted() || job.isFailed() || job.isCancelled();
    }
}
