/*
 * Robolectric shadow for WebView that records each message evaluated in the page into SENT and
 * each loadUrl into LOADED, and reports both to an optional listener. loadUrl makes a real HTTP
 * request on the calling thread, then posts the WebViewClient callbacks to the main looper: either
 * onReceivedError, or page started, an HTTP error for status 400 or above, and page finished.
 * Those callbacks only run once the main looper is run. clear empties both lists between tests.
 */
package testsupport;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The host's WebView engine: a loadUrl fetches the page over HTTP and reports it to the
 * WebViewClient as a real WebView would (started/finished, or a load or HTTP error), and the
 * messages the app evaluates in the page (window.onNativeAction("{...}")) are kept in order. The
 * page's own script is not run: the caller plays the page through the "Android" interface.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** The JSON messages the app sent to the page. */
    public static final List<String> SENT = Collections.synchronizedList(new ArrayList<>());
    /** The URLs the app loaded. */
    public static final List<String> LOADED = Collections.synchronizedList(new ArrayList<>());
    /** Told of each message ("page <- {...}") and each load ("load <url>") as it happens. */
    public static volatile Consumer<String> listener;

    /**
     * This is the shadowed WebView, which is passed to each client callback as its view.
     */
    @RealObject private WebView webView;

    /**
     * Both lists are static and outlive a single test, so callers empty them in setup.
     */
    public static void clear() {
        SENT.clear();
        LOADED.clear();
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps ShadowWebView's own record of the script as well.
        super.evaluateJavascript(script, callback);
        // For window.onNativeAction("{\"a\":1}"), start points at (", JSONTokener reads the quoted
        // string from the quote on and unescapes it, and {"a":1} is stored. With no (" or a parse
        // failure, the whole script is stored instead.
        int start = script.indexOf("(\"");
        String message = script;
        try {
            if (start >= 0) message = (String) new JSONTokener(script.substring(start + 1)).nextValue();
        } catch (Exception ignored) {
        }
        SENT.add(message);
        tell("page <- " + message);
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADED.add(url);
        tell("load " + url);
        // Callbacks go through the main looper because a WebViewClient is called on the UI thread.
        Handler main = new Handler(Looper.getMainLooper());
        int status;
        String reason;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // The timeouts of 2 s to connect and 5 s to read cap how long loadUrl blocks its
            // caller.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(5000);
            // An HTTP error status such as 404 comes back as a code here, not as an exception.
            status = connection.getResponseCode();
            reason = connection.getResponseMessage();
            connection.disconnect();
        } catch (Exception e) {
            // An UnknownHostException maps to ERROR_HOST_LOOKUP; any other failure, such as a
            // refused or timed-out connection, maps to ERROR_CONNECT.
            int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP : WebViewClient.ERROR_CONNECT;
            WebResourceError error = new WebResourceError() {
                @Override public int getErrorCode() { return code; }
                // String.valueOf turns a null exception message into "null" rather than returning
                // null.
                @Override public CharSequence getDescription() { return String.valueOf(e.getMessage()); }
            };
            main.post(() -> client().onReceivedError(webView, request(url), error));
            // After an error, no page-started or page-finished callback follows.
            return;
        }
        main.post(() -> {
            WebViewClient client = client();
            client.onPageStarted(webView, url, null);
            // A status of 400 or above, for example 503, reports an HTTP error between started and
            // finished; the page is still reported as finished.
            if (status >= 400) {
                WebResourceResponse response = new WebResourceResponse("text/html", "utf-8", status,
                        reason == null ? "Error" : reason, Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
                client.onReceivedHttpError(webView, request(url), response);
            }
            client.onPageFinished(webView, url);
        });
    }

    private WebViewClient client() {
        WebViewClient client = getWebViewClient();
        // A plain WebViewClient is used when the app has set none, so the posted callbacks always
        // have a client to call.
        return client != null ? client : new WebViewClient();
    }

    private static void tell(String line) {
        // The volatile field is read once, so the null check and the call see the same listener.
        Consumer<String> l = listener;
        if (l != null) l.accept(line);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Each request is reported as a main-frame GET with no gesture, no redirect and no
            // headers.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
