/*
 * Starts MainActivity once and checks its start-up work: stale Capacitor WebView settings are
 * cleared, the bundle is served from the public assets folder, all three plugins are registered,
 * and a GamePatches call through the page bridge is answered with the bundled revision.
 */
package cat.erin.terramiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startServesTheBundleAndAnswersThePage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A leftover key planted before start; start must remove it from CapWebViewSettings.
        app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit().putString("stale", "x").commit();
        MainActivity activity = Page.start().get();
        assertEquals("public", activity.getBridge().getServerBasePath());
        assertFalse(app.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).contains("stale"));
        for (String plugin : new String[] {"AppUpdater", "SaveFile", "GamePatches"}) assertNotNull(activity.getBridge().getPlugin(plugin));
        JSONObject answer = Page.call(activity, "GamePatches", "info", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("0123456789abcdef01234567", answer.getJSONObject("data").getString("revision"));
    }
}
