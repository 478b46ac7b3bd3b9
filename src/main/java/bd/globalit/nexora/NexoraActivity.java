/*
 * Hosts the app's Qt activity and exposes static entry points for native code: HTML printing,
 * barcode-scan feedback, camera permission requests and keystore-backed session-token encryption.
 * printHtml loads the HTML into an offscreen WebView, waits for the page to load (or a 5 s
 * fallback), then startPrint picks a thermal-receipt, label or A4 path and hands a
 * PrintDocumentAdapter to PrintManager. Thermal receipts are rendered to a temporary PDF,
 * rasterized, cropped to their ink and redrawn onto a PDF of exact paper size, with a direct
 * WebView print if any step fails. Static entry points reach the live instance through
 * currentActivity, and print callbacks run on the main thread through the shared MAIN handler.
 * When the title looks like an invoice, numbered STEP log lines tagged with a per-print id trace
 * each phase.
 */
package bd.globalit.nexora;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.print.NexoraPdfWriter;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Static state here is shared by every instance; only the instance stored in currentActivity
 * serves the static entry points.
 */
public final class NexoraActivity extends QtActivity {
    private static final String TAG = "NexoraPrint";
    /**
     * Keystore alias of the AES key behind the session-token methods; changing it makes sessionKey
     * generate a new key, so tokens stored earlier fail to decrypt and come back as "".
     */
    private static final String SESSION_KEY_ALIAS = "nexora_php_api_session_v1";
    /**
     * Request code matched in onRequestPermissionsResult to pick out the camera request from other
     * permission results.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 7601;
    private static final int RECEIPT_WIDTH_CSS_PX = 302;
    private static final float RECEIPT_WIDTH_PT = 226.77f; // 80 mm in points
    /**
     * Source of per-print ids; incrementAndGet starts at 1, so 0 in lastInvoicePrintId means no
     * invoice print has run yet.
     */
    private static final AtomicInteger PRINT_SEQ = new AtomicInteger();
    /**
     * All delayed print work (load fallback, thermal settle delay, job polling, receipt
     * submission) is posted here, so it runs on the UI thread.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set in onCreate and onResume, cleared in onDestroy only by the same instance; static methods
     * read it once into a local so it can't change under them.
     */
    private static NexoraActivity currentActivity;
    /**
     * Each printHtml call replaces this with a fresh WebView; the static reference keeps the
     * latest one reachable while its load and print callbacks are still pending.
     */
    private static WebView printWebView;
    /**
     * Created lazily on the first scan and reused afterwards; access is guarded by the class lock
     * in scanFeedback.
     */
    private static ToneGenerator scanTone;
    /**
     * Written by printHtml on whatever thread calls it and read by onResume/onPause on the UI
     * thread, hence volatile.
     */
    private static volatile int lastInvoicePrintId = 0;
    private static volatile long lastInvoicePrintAt = 0L;

    /**
     * Decides whether a print is logged in detail; the match is a case-insensitive prefix after
     * trimming, so "  Invoice #12" and "Sales Orders" match but "Proforma Invoice" does not.
     */
    private static boolean isInvoiceTitle(String t) {
        if (t == null) return false;
        String s = t.toLowerCase(java.util.Locale.ROOT).trim();
        return s.startsWith("invoice") || s.startsWith("purchase")
            || s.startsWith("jobsheet") || s.startsWith("quotation")
            || s.startsWith("sales order");
    }

    /**
     * The flag lets callers pass their log switch straight through instead of wrapping every call
     * in an if; the "[#id]" prefix ties lines from one print together.
     */
    private static void ilog(boolean on, int id, String msg) {
        if (on) Log.i(TAG, "[#" + id + "] " + msg);
    }
    private static void ielog(boolean on, int id, String msg, Throwable t) {
        if (on) Log.e(TAG, "[#" + id + "] " + msg, t);
    }
    /**
     * Counts non-overlapping occurrences, resuming after each match: countOf("aaaa", "aa") is 2,
     * not 3. Callers pass only non-empty needles.
     */
    private static int countOf(String s, String needle) {
        int n = 0, i = 0;
        while ((i = s.indexOf(needle, i)) >= 0) { n++; i += needle.length(); }
        return n;
    }
    private static String describeHtml(String html) {
        if (html == null) return "html=null";
        int pageAt = html.indexOf("@page");
        String page = pageAt < 0 ? "none"
            : html.substring(pageAt, Math.min(html.length(), pageAt + 50)).replace('\n', ' ');
        String head = html.substring(0, Math.min(120, html.length())).replace('\n', ' ');
        return "htmlLen=" + html.length()
            + " imgs=" + countOf(html, "<img")
            + " dataUrlImgs=" + countOf(html, "data:image")
            + " @page=[" + page + "]"
            + " head=[" + head + "]";
    }
    /**
     * Null-tolerant dump of print attributes; media sizes and margins are in mils (thousandths of
     * an inch), as the framework reports them.
     */
    private static String describeAttrs(PrintAttributes a) {
        if (a == null) return "null";
        PrintAttributes.MediaSize m = a.getMediaSize();
        PrintAttributes.Resolution r = a.getResolution();
        PrintAttributes.Margins g = a.getMinMargins();
        return "{media=" + (m == null ? "null" : m.getId() + " " + m.getWidthMils() + "x" + m.getHeightMils() + "mil")
            + " res=" + (r == null ? "null" : r.getHorizontalDpi() + "x" + r.getVerticalDpi())
            + " minMargins=" + (g == null ? "null" : g.getLeftMils() + "," + g.getTopMils() + ","
                    + g.getRightMils() + "," + g.getBottomMils())
            + " color=" + a.getColorMode() + "}";
    }
    /**
     * Maps PrintJobInfo state constants to names for the poll log; an unexpected value is shown
     * with its number rather than dropped.
     */
    private static String jobState(int s) {
        switch (s) {
            case PrintJobInfo.STATE_CREATED: return "CREATED";
            case PrintJobInfo.STATE_QUEUED: return "QUEUED";
            case PrintJobInfo.STATE_STARTED: return "STARTED";
            case PrintJobInfo.STATE_BLOCKED: return "BLOCKED";
            case PrintJobInfo.STATE_COMPLETED: return "COMPLETED";
            case PrintJobInfo.STATE_FAILED: return "FAILED";
            case PrintJobInfo.STATE_CANCELED: return "CANCELED";
            default: return "UNKNOWN(" + s + ")";
        }
    }

    /** Logs every adapter callback so we can see which print phase fails. */
    private static PrintDocumentAdapter loggingAdapter(final PrintDocumentAdapter inner, final int pid, final boolean log) {
        // With logging off the adapter is returned unwrapped, so non-invoice prints go through the
        // framework with no extra layer.
        if (!log) return inner;
        return new PrintDocumentAdapter() {
            @Override public void onStart() { ilog(true, pid, "ADAPTER onStart (print framework is binding the document)"); inner.onStart(); }
            @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle extras) {
                ilog(true, pid, "ADAPTER onLayout old=" + describeAttrs(o) + " new=" + describeAttrs(n));
                try { inner.onLayout(o, n, c, cb, extras); }
                catch (Throwable t) { ielog(true, pid, "ADAPTER onLayout threw", t); throw t; }
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor d, CancellationSignal c, WriteResultCallback cb) {
                ilog(true, pid, "ADAPTER onWrite pages=" + Arrays.toString(pages));
                try { inner.onWrite(pages, d, c, cb); }
                catch (Throwable t) { ielog(true, pid, "ADAPTER onWrite threw", t); throw t; }
            }
            @Override public void onFinish() { ilog(true, pid, "ADAPTER onFinish (print session ended)"); inner.onFinish(); }
        };
    }

    /** Polls the print job state for ~12s so a silent dialog-open failure (blocked/failed) is visible in logs. */
    private static void pollJob(final WebView web, final PrintJob job, final int pid, final boolean log, final int tick) {
        // Each tick schedules the next only after it has run, so with delays 500, 1000, 1500, 3000
        // and 6000 ms the job is sampled at about 0.5, 1.5, 3, 6 and 12 s after print(), then
        // polling stops.
        if (!log || job == null) return;
        long[] delays = {500, 1000, 1500, 3000, 6000};
        if (tick >= delays.length) return;
        // Runs on the main looper; a failure reading job state is logged and the chain still
        // continues to the next tick.
        MAIN.postDelayed(() -> {
            try {
                PrintJobInfo info = job.getInfo();
                ilog(true, pid, "JOB POLL #" + (tick + 1)
                    + " state=" + (info == null ? "null" : jobState(info.getState()))
                    + " started=" + job.isStarted()
                    + " queued=" + job.isQueued()
                    + " blocked=" + job.isBlocked()
                    + " failed=" + job.isFailed()
                    + " cancelled=" + job.isCancelled()
                    + " completed=" + job.isCompleted());
            } catch (Throwable t) { ielog(true, pid, "JOB POLL failed", t); }
            pollJob(web, job, pid, log, tick + 1);
        }, delays[tick]);
    }

    /**
     * Common last step of every print path: wraps the adapter for logging, calls
     * PrintManager.print with the requested attributes and starts job polling; it must run on the
     * UI thread, which every caller does through MAIN or runOnUiThread.
     */
    private static void submitPrint(PrintManager pm, String title, PrintDocumentAdapter adapter,
            PrintAttributes attrs, WebView web, int pid, boolean log, String path) {
        ilog(log, pid, "STEP 11 calling PrintManager.print() path=" + path + " attrs=" + describeAttrs(attrs));
        PrintJob job = pm.print(title, loggingAdapter(adapter, pid, log), attrs);
        ilog(log, pid, "STEP 12 PrintManager.print() returned job=" + (job == null ? "NULL" : String.valueOf(job.getId()))
            + " -> the dialog should open now (look for ACTIVITY onPause and JOB POLL lines)");
        pollJob(web, job, pid, log, 0);
    }
    private static final Pattern PAGE_MM = Pattern.compile(
            "@page\\s*\\{[^}]*?size\\s*:\\s*([0-9]+(?:\\.[0-9]+)?)mm\\s+([0-9]+(?:\\.[0-9]+)?)mm");
    private static final Pattern THERMAL_PAGE = Pattern.compile(
            "@page\\s*\\{[^}]*?size\\s*:\\s*(58|80)mm\\s+auto");

    /**
     * Read and written only on the UI thread; stops a second system dialog while one camera
     * request is outstanding and is cleared when the result arrives.
     */
    private boolean cameraPermissionRequestPending;

    /**
     * Native receiver of the camera permission outcome; this class calls it only from the UI
     * thread.
     */
    public static native void nativeCameraPermissionResult(boolean granted);

    /**
     * Plays a tone (120 ms beep on success, 250 ms NACK on failure) and vibrates if the device
     * can; it does nothing when no activity is registered. The class lock lets callers on any
     * thread share the single ToneGenerator.
     */
    public static void scanFeedback(boolean success) {
        NexoraActivity activity = currentActivity;
        if (activity == null) return;
        try {
            synchronized (NexoraActivity.class) {
                if (scanTone == null) {
                    // Volume 80 on the music stream; the generator is kept for later scans rather
                    // than created per call.
                    scanTone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
                }
                scanTone.startTone(success ? ToneGenerator.TONE_PROP_BEEP : ToneGenerator.TONE_PROP_NACK,
                        success ? 120 : 250);
            }
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ exposes the vibrator through VibratorManager.
                VibratorManager manager = (VibratorManager) activity.getSystemService(
                        VIBRATOR_MANAGER_SERVICE);
                vibrator = manager == null ? null : manager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Returning here skips only the vibration; the tone has already been started.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Success is one 60 ms pulse; failure is the waveform {0, 90, 70, 90}: no delay, 90 ms
            // on, 70 ms off, 90 ms on, with -1 meaning it does not repeat.
            if (success) vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(VibrationEffect.createWaveform(new long[] {0, 90, 70, 90}, -1));
        } catch (Throwable ignored) {
            // Scan feedback is best-effort.
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before any WebView exists in the process; it lets WebView draw the whole
        // document rather than only the visible area, which printing an offscreen page needs.
        try { WebView.enableSlowWholeDocumentDraw(); } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        // Makes this instance the target of the static entry points as soon as it exists.
        currentActivity = this;
    }

    // Lifecycle logging within a minute of an invoice print, to trace
    // whether the print dialog took the screen.
    @Override protected void onResume() {
        super.onResume();
        // Set again on resume so that an instance recreated after a configuration change becomes
        // current once it is in front.
        currentActivity = this;
        // Logs only for the most recent invoice print and only within 60 s of it, so ordinary
        // lifecycle changes stay out of the print trace.
        if (lastInvoicePrintId != 0 && SystemClock.elapsedRealtime() - lastInvoicePrintAt < 60000) {
            Log.i(TAG, "[#" + lastInvoicePrintId + "] ACTIVITY onResume +"
                + (SystemClock.elapsedRealtime() - lastInvoicePrintAt) + "ms (back from print dialog / dialog closed)");
        }
    }
    @Override protected void onPause() {
        if (lastInvoicePrintId != 0 && SystemClock.elapsedRealtime() - lastInvoicePrintAt < 60000) {
            Log.i(TAG, "[#" + lastInvoicePrintId + "] ACTIVITY onPause +"
                + (SystemClock.elapsedRealtime() - lastInvoicePrintAt)
                + "ms (print dialog took the screen = GOOD SIGN)");
        }
        super.onPause();
    }
    @Override protected void onDestroy() {
        // A newer instance may already have registered itself; clearing only our own reference
        // leaves that one in place.
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    /**
     * May be called from any thread. It returns false only when no activity is registered or the
     * HTML is blank; otherwise it returns true at once, and later failures are shown as toasts,
     * not as a return value.
     */
    public static boolean printHtml(String title, String html) {
        final int pid = PRINT_SEQ.incrementAndGet();
        // Blank or whitespace titles become "Document", which also names the print job.
        final String printTitle = (title == null || title.trim().isEmpty()) ? "Document" : title;
        final boolean log = isInvoiceTitle(printTitle);
        final long t0 = SystemClock.elapsedRealtime();
        // Captured once so the checks below and the UI runnable all use the same instance, even if
        // currentActivity changes meanwhile.
        final NexoraActivity activity = currentActivity;
        if (log) {
            lastInvoicePrintId = pid;
            lastInvoicePrintAt = t0;
            ilog(true, pid, "STEP 1 printHtml() called"
                + " thread=" + Thread.currentThread().getName()
                + " title='" + printTitle + "' " + describeHtml(html));
            ilog(true, pid, "device: Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ") "
                + Build.MANUFACTURER + " " + Build.MODEL);
        }

        if (activity == null || html == null || html.trim().isEmpty()) {
            ilog(log, pid, "STEP 1 FAILED -> returning false. activityNull=" + (activity == null)
                + " htmlNullOrEmpty=" + (html == null || html.trim().isEmpty()));
            return false;
        }
        // Computed before posting so the lambdas capture a fixed paper width: 58 or 80 for thermal
        // receipts, 0 otherwise.
        final int thermalPaperMm = thermalPaperWidth(html);
        final boolean thermal = thermalPaperMm > 0;
        ilog(log, pid, "STEP 2 activity finishing=" + activity.isFinishing()
            + " destroyed=" + activity.isDestroyed()
            + " hasWindowFocus=" + activity.hasWindowFocus()
            + " thermal=" + thermal + " thermalPaperMm=" + thermalPaperMm
            + " labelSizeDetected=" + (labelSizeFromHtml(html) != null));
        activity.runOnUiThread(() -> {
            ilog(log, pid, "STEP 3 UI-thread runnable started +"
                + (SystemClock.elapsedRealtime() - t0) + "ms");
            // The activity may finish between posting and running this runnable, and a WebView
            // needs a live activity context.
            if (activity.isFinishing() || activity.isDestroyed()) {
                ilog(log, pid, "STEP 3 ABORT: activity is finishing/destroyed");
                reportPrintFailure(activity, "The app is no longer active.");
                return;
            }
            try {
                ilog(log, pid, "STEP 4 creating WebView");
                // A fresh WebView per print, never attached to a window; printing relies on the
                // page load callbacks below rather than on layout on screen.
                printWebView = new WebView(activity);
                printWebView.setWebChromeClient(new WebChromeClient() {
                    // Starts at -100 so the first report is logged; afterwards only steps of 25
                    // points or more, plus 100%, are logged.
                    int lastLogged = -100;
                    @Override public void onProgressChanged(WebView v, int progress) {
                        if (progress == 100 || progress - lastLogged >= 25) {
                            lastLogged = progress;
                            ilog(log, pid, "WEBVIEW progress=" + progress + "%");
                        }
                    }
                    @Override public boolean onConsoleMessage(ConsoleMessage m) {
                        ilog(log, pid, "WEBVIEW console[" + m.messageLevel() + "] " + m.message()
                            + " (line " + m.lineNumber() + ")");
                        // Returning true marks the console message handled after it has been
                        // logged.
                        return true;
                    }
                });
                printWebView.setWebViewClient(new WebViewClient() {
                    // Per-print state, touched only on the UI thread: the pending load timeout and
                    // a latch that lets exactly one path start the print.
                    private Runnable loadFallback;
                    private boolean printStarted;

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        ilog(log, pid, "STEP 6 onPageStarted +"
                            + (SystemClock.elapsedRealtime() - t0) + "ms url=" + url);
                        // onPageStarted can fire more than once; cancelling the earlier timeout
                        // keeps a single fallback pending, timed from the latest start.
                        if (loadFallback != null) MAIN.removeCallbacks(loadFallback);
                        // If onPageFinished has not arrived 5000 ms after the page started,
                        // printing starts anyway with whatever has rendered.
                        loadFallback = () -> {
                            if (printStarted) return;
                            ilog(log, pid, "FALLBACK fired: onPageFinished never arrived within 5000ms");
                            Log.w(TAG, "WebView did not finish loading; starting print for " + printTitle);
                            startPrintOnce(view, printTitle, html, thermal, thermalPaperMm);
                        };
                        MAIN.postDelayed(loadFallback, 5000);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        ilog(log, pid, "STEP 7 onPageFinished +"
                            + (SystemClock.elapsedRealtime() - t0) + "ms"
                            + " contentHeight=" + view.getContentHeight()
                            + " progress=" + view.getProgress()
                            + " printStartedAlready=" + printStarted);
                        // The finished page cancels the timeout; the thermal 500 ms delay below is
                        // then the only pending start, and startPrintOnce's latch makes a
                        // duplicate call a no-op.
                        if (loadFallback != null) MAIN.removeCallbacks(loadFallback);
                        if (thermal) {
                            // Give the receipt layout a moment to settle before it is sized.
                            ilog(log, pid, "STEP 7 thermal: scheduling startPrintOnce in 500ms on main Handler");
                            MAIN.postDelayed(() ->
                                    startPrintOnce(view, printTitle, html, true, thermalPaperMm), 500);
                        } else {
                            startPrintOnce(view, printTitle, html, false, 0);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        ilog(log, pid, "WEBVIEW onReceivedError url=" + request.getUrl()
                            + " code=" + error.getErrorCode() + " desc=" + error.getDescription());
                    }

                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        ilog(log, pid, "WEBVIEW RENDER PROCESS GONE crashed=" + detail.didCrash());
                        // A dead renderer can't print, so the pending fallback and any later start
                        // are stopped.
                        if (loadFallback != null) MAIN.removeCallbacks(loadFallback);
                        // Setting the latch also blocks a thermal start already scheduled by
                        // onPageFinished, since startPrintOnce checks it first.
                        printStarted = true;
                        reportPrintFailure(activity, "The print renderer stopped. Please try again.");
                        // Returning true tells WebView the app handled the renderer loss, so the
                        // app process is not killed with it.
                        return true;
                    }

                    // The single gate into startPrint: the first caller sets the latch and cancels
                    // the timeout, and every later caller returns without printing.
                    private void startPrintOnce(WebView view, String title, String html, boolean thermal, int paperMm) {
                        ilog(log, pid, "STEP 8 startPrintOnce already=" + printStarted
                            + " thermal=" + thermal + " paperMm=" + paperMm);
                        if (printStarted) return;
                        printStarted = true;
                        if (loadFallback != null) MAIN.removeCallbacks(loadFallback);
                        activity.startPrint(activity, view, title, html, thermal, paperMm, pid, log);
                    }
                });
                ilog(log, pid, "STEP 5 calling loadDataWithBaseURL()");
                // With a null base URL the page has no origin to resolve relative links against,
                // so images load only if they are inline; describeHtml's dataUrlImgs count shows
                // how many are.
                printWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                ilog(log, pid, "STEP 5 loadDataWithBaseURL() returned, waiting for page load");
            } catch (RuntimeException e) {
                ielog(log, pid, "STEP 4/5 exception while preparing WebView", e);
                reportPrintFailure(activity, "Could not prepare the document for printing.", e);
            } catch (Throwable t) {
                ielog(log, pid, "STEP 4/5 fatal error while preparing WebView", t);
                Toast.makeText(activity, "Print failed: " + t, Toast.LENGTH_LONG).show();
            }
        });
        ilog(log, pid, "STEP 2 printHtml() returning true (async; this does NOT mean the dialog opened)");
        return true;
    }

    private static void reportPrintFailure(Context context, String message) {
        reportPrintFailure(context, message, null);
    }

    /**
     * Every print failure is both logged and toasted; the error is attached to the log entry when
     * there is one.
     */
    private static void reportPrintFailure(Context context, String message, RuntimeException error) {
        if (error == null) Log.e(TAG, message);
        else Log.e(TAG, message, error);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private void startPrint(Context activity, WebView view, String title, String html, boolean thermal, int paperMm,
                            int pid, boolean log) {
        ilog(log, pid, "STEP 9 startPrint() thread=" + Thread.currentThread().getName()
            + " webViewAttached=" + view.isAttachedToWindow()
            + " contentHeight=" + view.getContentHeight()
            + " size=" + view.getWidth() + "x" + view.getHeight()
            + " thermal=" + thermal + " paperMm=" + paperMm);
        PrintManager printManager = (PrintManager) activity.getSystemService(PRINT_SERVICE);
        ilog(log, pid, "STEP 10 PrintManager=" + (printManager == null ? "NULL" : "ok"));
        if (printManager == null) {
            reportPrintFailure(activity, "Android print service is unavailable.");
            return;
        }

        try {
            if (thermal) {
                // Thermal receipts are printed from a composed, exactly sized PDF.
                ilog(log, pid, "STEP 10 path=THERMAL RECEIPT (printReceipt)");
                printReceipt(activity, printManager, view, title, paperMm, pid, log);
                // The thermal path finishes asynchronously through printReceipt, so nothing after
                // it may run for this print.
                return;
            }

            MediaSize labelSize = labelSizeFromHtml(html);
            if (labelSize != null) {
                ilog(log, pid, "STEP 10 path=LABEL " + labelSize.getId());
                // Monochrome with no margins at the exact label size; forceMediaSize keeps that
                // size even if the user picks another paper in the dialog.
                PrintAttributes labelAttributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .setMediaSize(labelSize)
                        .build();
                submitPrint(printManager, title, forceMediaSize(view.createPrintDocumentAdapter(title), labelSize),
                        labelAttributes, view, pid, log, "LABEL");
                return;
            }

            // Uses the default locale, so "Balance Sheet - Q1" or "BALANCE SHEET" both print
            // landscape; any other title prints portrait A4.
            MediaSize a4 = title.toLowerCase().contains("balance sheet")
                    ? MediaSize.ISO_A4.asLandscape()
                    : MediaSize.ISO_A4;
            ilog(log, pid, "STEP 10 path=A4 " + a4.getId());
            PrintAttributes a4Attributes = new PrintAttributes.Builder()
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setMediaSize(a4)
                    .build();
            submitPrint(printManager, title, forceMediaSize(view.createPrintDocumentAdapter(title), a4),
                    a4Attributes, view, pid, log, "A4");
        } catch (RuntimeException e) {
            ielog(log, pid, "STEP 9-12 RuntimeException in startPrint", e);
            reportPrintFailure(activity, "Could not start Android printing.", e);
        } catch (Throwable t) {
            ielog(log, pid, "STEP 9-12 fatal error in startPrint", t);
            Log.e(TAG, "Print failed", t);
            Toast.makeText(activity, "Print failed: " + t, Toast.LENGTH_LONG).show();
        }
    }

    private static int thermalPaperWidth(String html) {
        // A null document is matched as empty and yields 0, which callers treat as not thermal.
        Matcher matcher = THERMAL_PAGE.matcher(html == null ? "" : html);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static MediaSize labelSizeFromHtml(String html) {
        if (html == null) return null;
        Matcher m = PAGE_MM.matcher(html);
        if (!m.find()) return null;
        try {
            double wMm = Double.parseDouble(m.group(1));
            double hMm = Double.parseDouble(m.group(2));
            if (wMm <= 0 || hMm <= 0) return null;
            int wMil = (int) Math.round(wMm / 25.4 * 1000);
            int hMil = (int) Math.round(hMm / 25.4 * 1000);
            return new MediaSize("NEXORA_LABEL_" + wMil + "x" + hMil,
                    Math.round(wMm) + " x " + Math.round(hMm) + " mm", wMil, hMil);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Pins the adapter to a fixed media size with no margins, keeping the printer's resolution and color mode. */
    private static PrintDocumentAdapter forceMediaSize(PrintDocumentAdapter inner, MediaSize size) {
        return new PrintDocumentAdapter() {
            @Override public void onStart() { inner.onStart(); }
            @Override public void onLayout(PrintAttributes o, PrintAttributes n,
                    CancellationSignal c, LayoutResultCallback cb, Bundle extras) {
                PrintAttributes.Builder b = new PrintAttributes.Builder()
                        .setMediaSize(size)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS);
                if (n != null) {
                    if (n.getResolution() != null) b.setResolution(n.getResolution());
                    if (n.getColorMode() != 0) b.setColorMode(n.getColorMode());
                }
                inner.onLayout(o, b.build(), c, cb, extras);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor d,
                    CancellationSignal c, WriteResultCallback cb) {
                inner.onWrite(pages, d, c, cb);
            }
            @Override public void onFinish() { inner.onFinish(); }
        };
    }

    /**
     * Thermal receipt printing via a fixed-width PDF.
     *
     * Chromium first renders into a temporary PDF on a tall page; that page is
     * rasterized at 203 dpi, cropped to its ink and drawn onto a final PDF whose
     * width matches the paper and whose height matches the content. If any step
     * fails, the receipt is printed through the WebView adapter instead.
     */
    private static void printReceipt(Context ctx, PrintManager printManager, WebView web,
                                     String title, int paperMm, int pid, boolean log) {
        File dir = ctx.getCacheDir();
        File raw = new File(dir, "nexora_receipt_" + pid + "_raw.pdf");
        File fin = new File(dir, "nexora_receipt_" + pid + "_final.pdf");
        // Render at the paper width on a very tall page, then crop to real ink.
        int contentMil = Math.round(paperMm * 1000f / 25.4f);
        MediaSize tall = new MediaSize("NEXORA_RENDER_" + paperMm + "MM",
                paperMm + " mm render", contentMil, 31496); // 800 mm
        ilog(log, pid, "RECEIPT A: Chromium renders into a temp PDF ("
            + paperMm + " mm x 800 mm page)");
        try {
            NexoraPdfWriter.render(web, title, tall, raw, (got, err) -> {
                if (got == null) {
                    ilog(log, pid, "RECEIPT A FAILED: " + err + " -> using fallback");
                    printReceiptFallback(ctx, printManager, web, title, paperMm, pid, log);
                    return;
                }
                ilog(log, pid, "RECEIPT A ok: temp pdf bytes=" + got.length());
                // Rasterizing and scanning a page at 203 dpi is heavy, so it runs off the UI
                // thread; printing itself is posted back to MAIN.
                new Thread(() -> {
                    try {
                        int heightMil = composeReceiptPdf(got, fin, paperMm, pid, log);
                        MAIN.post(() -> submitReceiptPdf(
                                printManager, web, title, fin, paperMm, heightMil, pid, log));
                    } catch (Throwable t) {
                        ielog(log, pid, "RECEIPT B FAILED (compose) -> using fallback", t);
                        MAIN.post(() -> printReceiptFallback(ctx, printManager, web, title, paperMm, pid, log));
                    }
                }, "nexora-receipt").start();
            });
        } catch (Throwable t) {
            ielog(log, pid, "RECEIPT A threw (" + t + ") -> using fallback", t);
            printReceiptFallback(ctx, printManager, web, title, paperMm, pid, log);
        }
    }

    /**
     * Rasterizes the first page of the temporary PDF, crops it to the bounding
     * box of its ink and draws it, scaled to the printable width, onto a
     * single-page PDF of the paper width. Returns the page height in mils.
     */
    private static int composeReceiptPdf(File rawPdf, File outPdf, int paperMm,
                                         int pid, boolean log) throws Exception {
        // Page width in points: 80 mm is 226.77 pt and 58 mm is 164.41 pt.
        float PAGE_W_PT = paperMm * 72f / 25.4f;
        // Printable width: 48 mm on 58 mm paper, 72 mm otherwise.
        float contentWMm = paperMm == 58 ? 48f : 72f;
        final float TOP_MARGIN_PT = 5.6692915f;     // 2 mm
        final float BOTTOM_MARGIN_PT = 14.173228f;  // 5 mm

        // PdfRenderer needs a seekable descriptor, which a file opened read-only provides.
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(rawPdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer pr = new PdfRenderer(fd);
        Bitmap bmp = null;
        try {
            int pages = pr.getPageCount();
            PdfRenderer.Page p = pr.openPage(0);
            // Points to 203 dpi pixels: 226.77 pt is 639 px across, and the 800 mm page (2267.7
            // pt) is 6393 px tall.
            int wPx = Math.round(p.getWidth() / 72f * 203f);
            int hPx = Math.round(p.getHeight() / 72f * 203f);
            ilog(log, pid, "RECEIPT B: temp pdf pages=" + pages
                + " page0=" + p.getWidth() + "x" + p.getHeight()
                + "pt -> bitmap " + wPx + "x" + hPx + "px @203dpi");

            // The page is closed even when allocation or rendering fails, since the renderer
            // can't be closed while a page is open.
            try {
                bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
                // PdfRenderer draws over the bitmap's existing pixels; without a white fill,
                // transparent pixels have RGB 0 and the ink scan below would count them as black.
                bmp.eraseColor(0xFFFFFFFF);
                p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            } finally {
                p.close();
            }

            // Find the actual ink bounds so page height is content-sized.
            int minX = wPx, maxX = -1, minY = -1, maxY = -1;
            // A pixel counts as ink when the plain average of R, G and B is below 235; alpha is
            // ignored, which works because the background was filled opaque white.
            final int THRESH = 235;
            // One reusable row buffer; pixels are read a row at a time instead of one getPixel
            // call per pixel.
            int[] row = new int[wPx];
            for (int y = 0; y < hPx; y++) {
                bmp.getPixels(row, 0, wPx, 0, y, wPx, 1);
                for (int x = 0; x < wPx; x++) {
                    int c = row[x];
                    int lum = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
                    if (lum < THRESH) {
                        if (x < minX) minX = x;
                        if (x > maxX) maxX = x;
                        // Rows are scanned top-down, so minY is set by the first inked row and
                        // maxY ends at the last.
                        if (minY < 0) minY = y;
                        maxY = y;
                    }
                }
            }
            // A blank render has nothing to size the page by; the exception sends the print to the
            // WebView fallback.
            if (maxX < 0 || minY < 0) throw new IllegalStateException("rendered receipt is blank");

            // The ink is scaled to fill the printable width, clamped to 0.6..1.6. Example on 80 mm
            // paper: 500 px of ink is 62.56 mm, scale 72/62.56 = 1.151, drawn width
            // 500*72/203*1.151 = 204.1 pt, centred with left = (226.77 - 204.1)/2 = 11.3 pt.
            float inkWmm = (maxX - minX + 1) * 25.4f / 203f;
            float scale = Math.max(0.6f, Math.min(1.6f, contentWMm / inkWmm));
            float drawW = (maxX - minX + 1) * 72f / 203f * scale;
            float drawH = (maxY - minY + 1) * 72f / 203f * scale;
            float left = (PAGE_W_PT - drawW) / 2f;

            // Page height is the scaled ink plus the 2 mm top and 5 mm bottom margins, rounded up
            // to whole points.
            double heightPt = drawH + TOP_MARGIN_PT + BOTTOM_MARGIN_PT;
            int pageHpt = (int) Math.ceil(heightPt);
            ilog(log, pid, "RECEIPT B: " + paperMm + " mm paper, ink x=" + minX + ".." + maxX + " y=" + minY + ".." + maxY
                + " inkWidth=" + Math.round(inkWmm) + "mm scale=" + scale
                + " -> final page " + paperMm + "mm x "
                + Math.round(pageHpt * 25.4f / 72f) + "mm");

            PdfDocument pdf = new PdfDocument();
            try {
                PdfDocument.Page outPage = pdf.startPage(new PdfDocument.PageInfo.Builder(
                        Math.round(PAGE_W_PT), pageHpt, 1).create());
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                outPage.getCanvas().drawColor(0xFFFFFFFF);
                // Source rectangle edges are exclusive, hence the +1 on maxX and maxY to include
                // the last inked column and row.
                outPage.getCanvas().drawBitmap(bmp,
                        new Rect(minX, minY, maxX + 1, maxY + 1),
                        new RectF(left, TOP_MARGIN_PT, left + drawW, drawH + TOP_MARGIN_PT), paint);
                pdf.finishPage(outPage);
                try (FileOutputStream out = new FileOutputStream(outPdf)) {
                    pdf.writeTo(out);
                }
            } finally {
                pdf.close();
            }
            ilog(log, pid, "RECEIPT B ok: final pdf bytes=" + outPdf.length());
            // Converts points to mils for the media size, e.g. a 720 pt page is 10000 mil (10
            // inches).
            return (int) Math.ceil(pageHpt / 72.0 * 1000.0);
        } finally {
            // The renderer is closed before its descriptor, and the bitmap is freed even when
            // composing fails.
            if (bmp != null) bmp.recycle();
            pr.close();
            try { fd.close(); } catch (Exception ignored) {}
        }
    }

    /** Prints the composed receipt PDF at its exact page size. */
    private static void submitReceiptPdf(PrintManager printManager, WebView web, String title,
                                         File pdf, int paperMm, int heightMil, int pid, boolean log) {
        // Same millimetre-to-mil conversion as the render page, so the media width matches the
        // composed PDF's paper width.
        int widthMil = Math.round(paperMm * 1000f / 25.4f);
        // The height is part of the id, so receipts of different lengths get distinct media sizes.
        MediaSize size = new MediaSize("NEXORA_" + paperMm + "MM_" + heightMil,
                paperMm + " mm receipt", widthMil, heightMil);
        // Serves the composed file unchanged: layout always reports one page, and write copies the
        // bytes into the framework's descriptor.
        PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c,
                                            LayoutResultCallback cb, Bundle extras) {
                if (c.isCanceled()) { cb.onLayoutCancelled(); return; }
                // Passing true reports the layout as changed, so the framework goes on to request
                // a write.
                cb.onLayoutFinished(new PrintDocumentInfo.Builder(title + ".pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(1).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                           CancellationSignal c, WriteResultCallback cb) {
                try (FileInputStream in = new FileInputStream(pdf)) {
                    FileOutputStream out = new FileOutputStream(dest.getFileDescriptor());
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                    // The file holds exactly one page, so all pages are reported written whatever
                    // range was asked for.
                    cb.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (Exception e) {
                    Log.e(TAG, "Receipt copy failed", e);
                    cb.onWriteFailed(e.getMessage());
                }
            }
        };
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setMediaSize(size).build();
        submitPrint(printManager, title, adapter, attrs, web, pid, log, "RECEIPT-PDF");
    }

    /** Fallback: prints the WebView directly on a page sized from its content height. */
    private static void printReceiptFallback(Context ctx, PrintManager printManager, WebView web,
                                             String title, int paperMm, int pid, boolean log) {
        // Sizes the page from the WebView's CSS height at 96 px per inch plus 0.16 in, with at
        // least 100 px and 1500 mil. 600 px gives 6.25 + 0.16 = 6.41 in = 6410 mil; 50 px gives
        // 1.20 in, raised to 1500 mil.
        int cssH = web.getContentHeight();
        double heightIn = Math.max(cssH, 100) / 96.0 + 0.16;
        int heightMil = Math.max(1500, (int) Math.ceil(heightIn * 1000));
        int widthMil = Math.round(paperMm * 1000f / 25.4f);
        MediaSize size = new MediaSize("NEXORA_" + paperMm + "MM_" + heightMil,
                paperMm + " mm receipt", widthMil, heightMil);
        ilog(log, pid, "RECEIPT FALLBACK contentHeightCss=" + cssH
            + " -> paper " + widthMil + "x" + heightMil + "mil");
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setMediaSize(size).build();
        submitPrint(printManager, title,
                forceMediaSize(web.createPrintDocumentAdapter(title), size),
                attrs, web, pid, log, "RECEIPT-FALLBACK");
    }

    /**
     * Returns false only when no activity is registered; true means a check was posted. The answer
     * reaches native code through nativeCameraPermissionResult, at once if already granted or
     * after the system dialog otherwise.
     */
    public static boolean requestCameraPermission() {
        NexoraActivity activity = currentActivity;
        if (activity == null) return false;
        activity.runOnUiThread(() -> {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                nativeCameraPermissionResult(true);
                return;
            }
            // While a request is outstanding this call posts nothing more; the pending request's
            // result answers it.
            if (activity.cameraPermissionRequestPending) return;
            activity.cameraPermissionRequestPending = true;
            activity.requestPermissions(new String[] {Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
        });
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST) return;
        cameraPermissionRequestPending = false;
        // An empty grantResults array, as when the request is interrupted, is reported as denied.
        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        nativeCameraPermissionResult(granted);
    }

    /**
     * Encrypts the token with the keystore AES-GCM key and returns
     * "keystore:v1:<IV>:<ciphertext>", both parts Base64 without line breaks. A null or empty
     * token, or any error, yields "".
     */
    public static String protectSessionToken(String token) {
        if (token == null || token.isEmpty()) return "";
        try {
            SecretKey key = sessionKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: the key requires randomized encryption, so the cipher generates a
            // fresh IV, which getIV reads back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] ciphertext = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            return "keystore:v1:"
                + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(ciphertext, Base64.NO_WRAP);
        } catch (Exception error) {
            Log.e("NexoraSession", "Could not protect API session token", error);
            return "";
        }
    }

    /**
     * Reverses protectSessionToken; anything without the "keystore:v1:" prefix, with a malformed
     * layout, with bad Base64 or that fails GCM authentication returns "".
     */
    public static String unprotectSessionToken(String stored) {
        if (stored == null || !stored.startsWith("keystore:v1:")) return "";
        try {
            // The limit of 4 splits into prefix, version, IV and ciphertext; Base64 contains no
            // colons, so the split is unambiguous.
            String[] parts = stored.split(":", 4);
            if (parts.length != 4) return "";
            byte[] iv = Base64.decode(parts[2], Base64.NO_WRAP);
            byte[] ciphertext = Base64.decode(parts[3], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must match the one used when encrypting, or authentication
            // fails.
            cipher.init(Cipher.DECRYPT_MODE, sessionKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception error) {
            Log.e("NexoraSession", "Could not restore API session token", error);
            return "";
        }
    }

    /**
     * Loads the AES key stored under the alias, generating it on first use; the key material stays
     * in the Android keystore and only a handle is returned.
     */
    private static SecretKey sessionKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(SESSION_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(SESSION_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                SESSION_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    public static native void nativeGoogleSignInResult(
            String idToken,
            String email,
            String displayName,
            String photoUrl,
            String error
    );
}
