package city.shortcut.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays Android, which starts MainActivity from the launcher intent, and the launched page's JavaScript, which
 * talks to the plugins through Cordova's bridge as cordova.js does.
 */
public class Page {

    public final MainActivity activity;
    public final WebView webView;
    private final List<String> messages = new ArrayList<>();
    private ExposedJsApi bridge;
    private int secret;
    private int callbacks;

    public static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public Page(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // CordovaActivity gives its web view the id 100.
        webView = activity.findViewById(100);
    }

    public CordovaWebView cordovaWebView() {
        return ((CordovaWebViewEngine.EngineView) webView).getCordovaWebView();
    }

    /** cordova.exec(ok, fail, service, action, args); returns the call's callback id. */
    public String exec(String service, String action, String args) throws Exception {
        if (bridge == null) {
            JsPromptResult result = new JsPromptResult(r -> { });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
            secret = Integer.parseInt(result.getStringResult());
            bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        }
        String callbackId = service + (++callbacks);
        // What the call sends back at once comes as exec's return value, as cordova.js gets it.
        read(bridge.exec(secret, service, action, callbackId, args));
        return callbackId;
    }

    /** Waits up to two seconds, running the main thread's tasks, for what a test looks for; null if it never comes. */
    public <T> T await(Supplier<T> found) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        T value;
        while ((value = found.get()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }

    /** Takes a message that native code sent the page, as cordova.js gets it: "J" and a statement, or a call's result. */
    public String message(Predicate<String> wanted) throws InterruptedException {
        return await(() -> {
            read(retrieveJsMessages());
            String message = messages.stream().filter(wanted).findFirst().orElse(null);
            messages.remove(message);
            return message;
        });
    }

    private void read(String encoded) {
        // Each message is its length, a space and the message.
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, end));
            at = end;
        }
    }

    private String retrieveJsMessages() {
        try {
            return bridge.retrieveJsMessages(secret, false);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** The result of an exec call: its status ("S01" success, "F09" error) and payload ("s" a string, else JSON). */
    public String result(String callbackId) throws InterruptedException {
        String message = message(m -> m.startsWith(" " + callbackId + " ", 3));
        return message == null ? null : message.substring(0, 3) + " " + message.substring(callbackId.length() + 5);
    }
}
