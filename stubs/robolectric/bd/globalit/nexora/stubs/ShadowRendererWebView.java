// Stand-in for Chromium's WebView renderer: after loadDataWithBaseURL it posts onPageStarted,
// progress 100 and onPageFinished to the clients that the code set, as the renderer does; the
// content height follows the laid-out text, and the print adapter is PlainTextPrintAdapter.
package bd.globalit.nexora.stubs;

import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps the loaded HTML; progress and content height stay 0 until the main-looper callback runs.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    private String html = "";
    private int progress;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data == null ? "" : data;
        progress = 0;
        String url = baseUrl == null ? "about:blank" : baseUrl;
        WebView view = (WebView) realView;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            WebChromeClient chrome = getWebChromeClient();
            if (client != null) client.onPageStarted(view, url, null);
            // Jumps straight to 100 with a single onProgressChanged, unlike Chromium, which can
            // report intermediate progress.
            progress = 100;
            if (chrome != null) chrome.onProgressChanged(view, 100);
            if (client != null) client.onPageFinished(view, url);
        });
    }

    @Implementation
    protected int getContentHeight() {
        return progress == 100 ? PlainTextPrintAdapter.contentHeight(html) : 0;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PlainTextPrintAdapter(documentName, html);
    }
}
