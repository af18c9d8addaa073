/*
 * Gives the app's start command: it reuses Page to start the activity and post calls, and prints
 * each step to standard output instead of asserting.
 */
package cat.erin.terramiran;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * README's start command (./build.sh start): launches MainActivity as Android does, under Robolectric, prints
 * what it serves and the plugins its bridge holds, then posts each call -Dstart.N=Plugin.method[=JSON] as the
 * page does and prints the answer and any activity it opened. A save dialog is answered with -Dsave.to=FILE,
 * or cancelled. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Page.start().get();
        Bridge bridge = activity.getBridge();
        // Bridge keeps its plugin map private, so it is read by reflection.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("MainActivity serves: " + bridge.getServerBasePath());
        System.out.println("Bridge plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        // The loop stops at the first missing index, so calls must be numbered from 0 without
        // gaps.
        for (int i = 0; System.getProperty("start." + i) != null; i++) {
            // A limit of 2 keeps any '=' inside the JSON options.
            String[] call = System.getProperty("start." + i).split("=", 2);
            // Only the first two dot-separated parts are used, as plugin and method.
            String[] name = call[0].split("\\.");
            System.out.println("> " + call[0] + " " + (call.length > 1 ? call[1] : "{}"));
            String id = Page.post(activity, name[0], name[1], call.length > 1 ? call[1] : "{}");
            JSONObject answer = Page.answer(activity, id);
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            // Only an activity started for a result counts as a dialog, matching the rule
            // Page.answer uses to stop waiting.
            if (dialog != null && dialog.requestCode >= 0) {
                String to = System.getProperty("save.to");
                System.out.println("  save dialog: " + (to == null ? "cancelled" : "chose " + to));
                shadowOf(activity).receiveResult(dialog.intent, to == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    to == null ? null : new Intent().setData(Uri.fromFile(new File(to))));
                // The call is answered only after the dialog result arrives, so the answer is read
                // again.
                answer = Page.answer(activity, id);
            }
            // Prints and removes every activity the call started, for example a browser or store
            // page.
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) System.out.println("  opened: " + opened.getAction() + " " + opened.toUri(0));
            System.out.println("< " + answer);
        }
    }
}
