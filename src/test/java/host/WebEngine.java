/*
 * Shadows WebView so that loadUrl and evaluateJavascript only post their work to the main looper,
 * which runs when a test idles it. load then fetches the page over HTTP, runs its script blocks in
 * one Rhino scope, and brackets everything with onPageStarted and onPageFinished. run builds that
 * scope lazily after each load, from the interfaces recorded so far, a Console that forwards to
 * the WebChromeClient, and a blocking XmlHttpRequest.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.net.Uri;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the web engine inside WebView, which Robolectric leaves out: a page is fetched over
 * HTTP from its URL, its scripts and the scripts evaluated on it run in Rhino with the page's
 * JavaScript interfaces, a console and XMLHttpRequest (sent at once), and the view's clients hear
 * of it as from a browser.
 * Registered for every test in robolectric.properties.
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    /**
     * Only tags written exactly as <script> match, so a tag with attributes is skipped. The lazy
     * .*? stops at the first closing tag, and DOTALL lets a script span lines.
     */
    private static final Pattern SCRIPT = Pattern.compile("<script>(.*?)</script>", Pattern.DOTALL);
    @RealObject private WebView view;
    /**
     * Insertion order is kept, and adding a second interface under the same name replaces the
     * first. The scope copies these only when it is built, so an interface added after the page's
     * first script runs stays invisible until the next load.
     */
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null from the start of each load until the first script runs.
     */
    private Scriptable page;

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Records the URL in the shadow's back/forward history before the deferred load runs.
        pushEntryToHistory(url);
        main.post(() -> load(url));
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        interfaces.put(name, object);
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // The callback receives the script's value as JSON, or "null" on error or for a value JSON
        // cannot express.
        main.post(() -> {
            String value = run(script, "evaluateJavascript");
            if (callback != null) callback.onReceiveValue(value);
        });
    }

    private void load(String url) {
        // With no client set, a default WebViewClient receives the calls, so the steps below need
        // no null checks.
        WebViewClient client = getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
        WebResourceRequest request = new Request(url);
        client.onPageStarted(view, url, null);
        // Dropping the scope makes the new page start from a fresh global object instead of seeing
        // the old page's variables.
        page = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            // For 4xx and 5xx responses the body comes from the error stream, which can be null.
            // In that case html is empty and no scripts run.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) {
                // An error status is reported but does not stop the body's scripts from running.
                client.onReceivedHttpError(view, request, new WebResourceResponse("text/html", "utf-8", status, connection.getResponseMessage(), null, null));
            }
            Matcher script = SCRIPT.matcher(html);
            while (script.find()) run(script.group(1), url);
        } catch (IOException e) {
            // Any IOException, including a MalformedURLException from a bad URL, is reported as
            // ERROR_CONNECT with the exception text. onPageFinished still follows.
            client.onReceivedError(view, request, new WebResourceError() {
                @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                @Override public CharSequence getDescription() { return e.toString(); }
            });
        }
        client.onPageFinished(view, url);
    }

    /** Runs a script on the page and returns its value as JSON, as WebView does. */
    private String run(String script, String source) {
        // Context.enter binds a Rhino context to the current thread. The exit in finally must pair
        // with it on every path.
        Context cx = Context.enter();
        try {
            if (page == null) {
                // Safe standard objects give the usual JavaScript built-ins without Rhino's Java
                // package access, so scripts reach Java only through the objects put below.
                page = cx.initSafeStandardObjects();
                // window points at the global object itself, so window.x and a bare x name the
                // same variable.
                ScriptableObject.putProperty(page, "window", page);
                ScriptableObject.putProperty(page, "console", Context.javaToJS(new Console(), page));
                // Exposing the Java class lets scripts write new XMLHttpRequest() and get a new
                // XmlHttpRequest.
                ScriptableObject.putProperty(page, "XMLHttpRequest", new NativeJavaClass(page, XmlHttpRequest.class));
                for (Map.Entry<String, Object> e : interfaces.entrySet()) {
                    ScriptableObject.putProperty(page, e.getKey(), Context.javaToJS(e.getValue(), page));
                }
            }
            // For example, the script "1+1" returns "2" and "'a'" returns "\"a\"". An undefined
            // result is not stringified to a String and so becomes "null".
            Object json = NativeJSON.stringify(cx, page, cx.evaluateString(page, script, source, 1, null), null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            // Script errors, including Java exceptions thrown from exposed objects (which Rhino
            // wraps as RhinoException), go to the chrome client at the failing line.
            console(e.details(), source, e.lineNumber(), ConsoleMessage.MessageLevel.ERROR);
            return "null";
        } finally {
            Context.exit();
        }
    }

    private void console(String message, String source, int line, ConsoleMessage.MessageLevel level) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) chrome.onConsoleMessage(new ConsoleMessage(message, source, line, level));
    }

    /** The page's console object. */
    public final class Console {
        public void log(Object message) {
            console(Context.toString(message), getUrl(), 0, ConsoleMessage.MessageLevel.LOG);
        }

        public void error(Object message) {
            console(Context.toString(message), getUrl(), 0, ConsoleMessage.MessageLevel.ERROR);
        }
    }

    /** The page's XMLHttpRequest: send waits for the answer. */
    public static final class XmlHttpRequest {
        /**
         * Public fields, so scripts read status and responseText as plain properties after send.
         */
        public int status;
        public String responseText = "";
        private String method = "GET", url;

        public void open(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public void send() throws IOException {
            send(null);
        }

        /**
         * Blocks until the whole response is read, so the caller sees status and responseText as
         * soon as send returns. open must come first, or url is null and the URL constructor
         * throws.
         */
        public void send(String body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // A body is written only for methods other than GET. With GET it is silently dropped.
            if (body != null && !method.equals("GET")) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseText = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The request for the main document, as load makes it: main frame, GET, no redirect, no
     * gesture, no headers.
     */
    private static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
