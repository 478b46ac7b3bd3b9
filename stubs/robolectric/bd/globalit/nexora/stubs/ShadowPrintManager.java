// Stand-in for Android's print dialog and spooler, acting as a "save as PDF" printer: print()
// queues the job and, on the main looper, runs the adapter (onStart, onLayout with the given
// attributes, onWrite of all pages into <job name>.pdf in the folder that the system property
// nexora.print.dir names, target/prints by default, onFinish). The PrintJob's state tells the
// outcome; the last job is kept for the host.
package bd.globalit.nexora.stubs;

import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.util.Log;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static final String TAG = "PrintSpooler";
    private static final Map<PrintJobId, PrintJobInfo> JOBS = new ConcurrentHashMap<>();

    public static volatile PrintJob lastJob;
    public static volatile String lastJobName;
    public static volatile PrintAttributes lastJobAttributes;
    public static volatile File lastJobFile;

    @RealObject private PrintManager realManager;

    /**
     * The context is not checked here, while the framework's print throws IllegalStateException
     * unless the manager came from an Activity.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
                             PrintAttributes attributes) {
        File dir = new File(System.getProperty("nexora.print.dir", "target/prints"));
        dir.mkdirs();
        File out = new File(dir, printJobName.replaceAll("[^A-Za-z0-9._-]+", "_") + ".pdf");
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(printJobName);
        info.setAttributes(attributes);
        info.setState(PrintJobInfo.STATE_QUEUED);
        JOBS.put(info.getId(), info);
        PrintJob job = ReflectionHelpers.callConstructor(PrintJob.class,
                ClassParameter.from(PrintJobInfo.class, info),
                ClassParameter.from(PrintManager.class, realManager));
        lastJobName = printJobName;
        lastJobAttributes = attributes;
        lastJobFile = out;
        lastJob = job;
        new Handler(Looper.getMainLooper()).post(() -> spool(documentAdapter, info, out));
        return job;
    }

    /** Forgets the last job, as a new host process would. */
    public static void reset() {
        lastJob = null;
        lastJobName = null;
        lastJobAttributes = null;
        lastJobFile = null;
    }

    @Implementation
    protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        return JOBS.get(printJobId);
    }

    private static void spool(PrintDocumentAdapter adapter, PrintJobInfo info, File out) {
        info.setState(PrintJobInfo.STATE_STARTED);
        adapter.onStart();
        // The caller's attributes reach onLayout as given, null included, where the real print
        // dialog completes them from the chosen printer and the user's choices.
        adapter.onLayout(null, info.getAttributes(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
                        write(adapter, info, out);
                    }
                    @Override public void onLayoutFailed(CharSequence error) {
                        finish(adapter, info, PrintJobInfo.STATE_FAILED, "layout failed: " + error);
                    }
                    @Override public void onLayoutCancelled() {
                        finish(adapter, info, PrintJobInfo.STATE_CANCELED, "layout cancelled");
                    }
                }, null);
    }

    private static void write(PrintDocumentAdapter adapter, PrintJobInfo info, File out) {
        ParcelFileDescriptor fd;
        try {
            fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Exception e) {
            finish(adapter, info, PrintJobInfo.STATE_FAILED, "open " + out + ": " + e);
            return;
        }
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) {
                        close(fd);
                        finish(adapter, info, PrintJobInfo.STATE_COMPLETED, "saved " + out);
                    }
                    @Override public void onWriteFailed(CharSequence error) {
                        close(fd);
                        finish(adapter, info, PrintJobInfo.STATE_FAILED, "write failed: " + error);
                    }
                    @Override public void onWriteCancelled() {
                        close(fd);
                        finish(adapter, info, PrintJobInfo.STATE_CANCELED, "write cancelled");
                    }
                });
    }

    private static void close(ParcelFileDescriptor fd) {
        try { fd.close(); } catch (Exception ignored) {}
    }

    /**
     * Only this PrintJobInfo's state changes here, and no PrintJobStateChangeListener is told, as
     * the framework does on each job state change.
     */
    private static void finish(PrintDocumentAdapter adapter, PrintJobInfo info, int state, String what) {
        info.setState(state);
        adapter.onFinish();
        Log.i(TAG, "job '" + info.getLabel() + "': " + what);
    }
}
