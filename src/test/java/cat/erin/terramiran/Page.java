/*
 * Test helper shared by the plugin tests and StartApp. post() sends a message through the
 * WebView's androidBridge interface and returns its callback id. answer() then drives the main
 * looper until the answer script for that id appears. call() is both in one step, for methods that
 * answer without opening another activity.
 */
package cat.erin.terramiran;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and posts plugin calls to its bridge as the web page does. */
final class Page {
    /**
     * Static, so callback ids ("c1", "c2", …) stay unique across every activity in the test JVM.
     */
    private static int callbacks;

    static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        // Registered before buildActivity, so the WebView package is set when MainActivity builds
        // its bridge.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    static String post(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = "c" + ++callbacks;
        // The same handler object the page reaches as androidBridge, so the message takes the
        // page's path into the plugin.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /**
     * Waits for Capacitor's answer to the call ({success, data} or {success, error}). Gives null when none
     * came, or when the call opened an activity for a result first.
     */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Polls for up to 20 seconds, running pending main-looper work before each look.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer arrives as a script calling a JavaScript function with the result
                // object; the text between the first '(' and the last ')' is that JSON.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
            // Only peeks, leaving the started intent for the caller to take and answer with a
            // result.
            if (started != null && started.requestCode >= 0) return null;
        }
        return null;
    }

    private Page() {}
}
