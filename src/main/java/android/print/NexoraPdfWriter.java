package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import java.io.File;

/**
 * Renders a {@link WebView}'s content to a PDF file through the platform print adapter.
 *
 * <p>Lives in the {@code android.print} package so it can subclass the
 * adapter's layout and write result callbacks.
 */
public final class NexoraPdfWriter {

    private NexoraPdfWriter() {}

    public interface Done {
        /** Called with the written file, or with a null file and a non-null error. */
        void onDone(File out, String error);
    }

    /**
     * @param web      WebView whose content is printed.
     * @param jobName  Name passed to the print document adapter.
     * @param size     PDF page size.
     * @param out      Destination PDF file (will be overwritten).
     */
    public static void render(
        WebView web,
        String jobName,
        PrintAttributes.MediaSize size,
        File out,
        Done done
    ) {
        PrintDocumentAdapter adapter = web.createPrintDocumentAdapter(jobName);

        // 300 dpi, no margins, colour output.
        PrintAttributes attrs = new PrintAttributes.Builder()
            .setMediaSize(size)
            .setResolution(new PrintAttributes.Resolution("nexora", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build();

        // The adapter requires onStart before its first layout.
        adapter.onStart();
        // A null first argument tells the adapter this is its first layout. The trailing null
        // passes no extras.
        adapter.onLayout(null, attrs, new CancellationSignal(),
            new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    // The output is opened only after layout succeeds, so a failed layout leaves
                    // an existing file untouched.
                    final ParcelFileDescriptor fd;
                    try {
                        // TRUNCATE drops old content, so a shorter PDF leaves no stale trailing
                        // bytes.
                        fd = ParcelFileDescriptor.open(out,
                            ParcelFileDescriptor.MODE_READ_WRITE
                                | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE);
                    } catch (Exception e) {
                        try { adapter.onFinish(); } catch (Exception ignored) {}
                        done.onDone(null, "open temp file: " + e);
                        return;
                    }
                    // ALL_PAGES asks for every page the layout produced.
                    adapter.onWrite(new PageRange[]{ PageRange.ALL_PAGES }, fd,
                        new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                // The descriptor is closed before done runs, so the file is
                                // complete when the caller reads it. Close and finish errors are
                                // swallowed so that done is still called once.
                                try { fd.close(); } catch (Exception ignored) {}
                                try { adapter.onFinish(); } catch (Exception ignored) {}
                                done.onDone(out, null);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                try { fd.close(); } catch (Exception ignored) {}
                                try { adapter.onFinish(); } catch (Exception ignored) {}
                                done.onDone(null, "write failed: " + error);
                            }

                            @Override
                            public void onWriteCancelled() {
                                try { fd.close(); } catch (Exception ignored) {}
                                try { adapter.onFinish(); } catch (Exception ignored) {}
                                done.onDone(null, "write cancelled");
                            }
                        });
                }

                @Override
                public void onLayoutFailed(CharSequence error) {
                    // No descriptor is open yet, so only the adapter is finished.
                    try { adapter.onFinish(); } catch (Exception ignored) {}
                    done.onDone(null, "layout failed: " + error);
                }

                @Override
                public void onLayoutCancelled() {
                    try { adapter.onFinish(); } catch (Exception ignored) {}
                    done.onDone(null, "layout cancelled");
                }
            }, null);
    }
}
