// Host's part (Robolectric shadow): Robolectric's WebView runs no javascript, so this records what the
// app puts on screen instead: each page loaded (the name in its <meta name="page">) and each
// javascript: call into it, in order, for the tests and the launcher to read; and, as a WebView
// does once a page is in (and not for a javascript: call), calls the client's onPageStarted and
// onPageFinished.
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    private static final Pattern PAGE = Pattern.compile("<meta name=\"page\" content=\"([^\"]+)\">");
    private static final List<String> loads = new ArrayList<>();
    public static volatile Consumer<String> listener;
    @RealObject
    private WebView realView;

    /** What was loaded so far: "page:NAME" for a page, the URL for a javascript call. */
    public static List<String> loads() {
        synchronized (loads) {
            return new ArrayList<>(loads);
        }
    }

    public static void clear() {
        synchronized (loads) {
            loads.clear();
        }
    }

    private static void record(String load) {
        synchronized (loads) {
            loads.add(load);
        }
        Consumer<String> l = listener;
        if (l != null) l.accept(load);
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        record(url);
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        Matcher m = PAGE.matcher(data == null ? "" : data);
        record("page:" + (m.find() ? m.group(1) : "?"));
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        WebViewClient client = getWebViewClient();
        if (client != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                client.onPageStarted(realView, baseUrl, null);
                client.onPageFinished(realView, baseUrl);
            });
        }
    }
}
