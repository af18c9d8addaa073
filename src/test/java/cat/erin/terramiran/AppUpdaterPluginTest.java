/*
 * Exercises the AppUpdater plugin end to end through the page bridge. Each test writes a manifest
 * into a fresh folder, which StaticHttpsServer serves over HTTPS. It then calls check or install
 * with Page.call and reads the answer's data or error. The app under test reports version 1.0,
 * build 1, so a listing with versionCode 2 counts as newer. fromPlay switches the package's
 * install source to the Play store, which makes both methods answer as store-managed instead of
 * using the listing.
 */
package cat.erin.terramiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StaticHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    /**
     * Sixty-four hex characters, the length of a SHA-256 hex digest; check only echoes it back, so
     * any well-formed value works.
     */
    private static final String SHA = "ab".repeat(32);
    /**
     * Written with single quotes for readability; listing() turns them into double quotes, so no
     * value here may contain an apostrophe.
     */
    private static final String GOOD = "{'schema':1,'packageId':'cat.erin.terramiran','versionName':'1.1','versionCode':2,"
        + "'size':2048,'sha256':'" + SHA + "','url':'https://dl.updates.example/android/releases/terramiran-1_1.apk'}";
    private Path www;
    private HttpsServer server;

    @Before
    public void serve() throws Exception {
        www = Files.createTempDirectory("updates");
        // The stub.keystore property must name the PKCS12 keystore; if it is unset, Paths.get
        // receives null and every test fails in setup.
        server = StaticHttpsServer.start(www, Paths.get(System.getProperty("stub.keystore")));
    }

    @After
    public void stop() { server.stop(0); }

    private void listing(String json) throws Exception {
        Path file = www.resolve("dl.updates.example/android/updates/stable/manifest.json");
        Files.createDirectories(file.getParent());
        // Passing null deletes the file, so the server answers 404; this is how an unavailable
        // update server is simulated.
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json.replace('\'', '"'));
    }

    private static JSONObject call(MainActivity activity, String method) throws Exception {
        return Page.call(activity, "AppUpdater", method, "{}");
    }

    private static void fromPlay(MainActivity activity) {
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("cat.erin.terramiran", "com.android.vending", "com.android.vending");
    }

    @Test
    public void checkReportsANewerListing() throws Exception {
        listing(GOOD);
        JSONObject data = call(Page.start().get(), "check").getJSONObject("data");
        assertEquals("1.0", data.getString("currentVersion"));
        assertEquals(1, data.getLong("currentBuild"));
        // With no install source set, the installer is reported as "unknown" and the app is not
        // store-managed.
        assertEquals("unknown", data.getString("installer"));
        assertFalse(data.getBoolean("storeManaged"));
        assertTrue(data.getBoolean("available"));
        assertFalse(data.getBoolean("unsupportedDevice"));
        // The four fields are joined into one string so a mismatch shows all of them in a single
        // failure.
        assertEquals("1.1 2 2048 " + SHA, data.getString("versionName") + " " + data.getLong("versionCode") + " "
            + data.getLong("size") + " " + data.getString("sha256"));
    }

    @Test
    public void checkRefusesBadListings() throws Exception {
        MainActivity activity = Page.start().get();
        // Each case changes one thing in GOOD: a foreign package id, size as a string, a
        // fractional versionCode, a download host other than dl.updates.example, 64 KiB of
        // padding, and no listing at all. One activity is reused, and each listing overwrites the
        // last.
        String[][] cases = {
            {GOOD.replace("cat.erin.terramiran", "cat.erin.other"), "Invalid update listing."},
            {GOOD.replace("'size':2048", "'size':'2048'"), "Invalid update number."},
            {GOOD.replace("'versionCode':2", "'versionCode':2.5"), "Invalid update number."},
            {GOOD.replace("dl.updates.example", "downloads.example"), "Invalid update download address."},
            {GOOD.replace("}", ",'padding':'" + "x".repeat(65536) + "'}"), "Update listing is too large."},
            {null, "Update server unavailable. Please try again later."},
        };
        for (String[] bad : cases) {
            listing(bad[0]);
            assertEquals(bad[1], call(activity, "check").getJSONObject("error").getString("message"));
        }
        // minSdk 99 is above any SDK Robolectric runs. Check therefore still answers with data
        // rather than an error, but marks the device unsupported and offers nothing.
        listing(GOOD.replace("}", ",'minSdk':99}"));
        JSONObject data = call(activity, "check").getJSONObject("data");
        assertTrue(data.getBoolean("unsupportedDevice"));
        assertFalse(data.getBoolean("available"));
    }

    @Test
    public void checkLeavesPlayInstallsToPlay() throws Exception {
        // No listing is served, which gives a sideloaded install the unavailable error. A Play
        // install still gets data, so check does not depend on the listing then.
        listing(null);
        MainActivity activity = Page.start().get();
        fromPlay(activity);
        JSONObject data = call(activity, "check").getJSONObject("data");
        assertEquals("com.android.vending", data.getString("installer"));
        assertTrue(data.getBoolean("storeManaged"));
        assertFalse(data.getBoolean("available"));
    }

    @Test
    public void installOpensTheDownloadOrPlay() throws Exception {
        listing(GOOD);
        MainActivity activity = Page.start().get();
        JSONObject data = call(activity, "install").getJSONObject("data");
        assertTrue(data.getBoolean("browserOpened"));
        assertFalse(data.getBoolean("storeManaged"));
        // getNextStartedActivity removes the intent it returns, so the assertion on the Play
        // intent later sees only that one.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://dl.updates.example/android/releases/terramiran-1_1.apk", opened.getDataString());

        // versionCode 1 equals the running build, so install refuses rather than reopening the
        // download.
        listing(GOOD.replace("'versionCode':2", "'versionCode':1"));
        assertEquals("You already have the latest update.", call(activity, "install").getJSONObject("error").getString("message"));
        listing(GOOD.replace("}", ",'minSdk':99}"));
        assertEquals("This update requires a newer Android version.", call(activity, "install").getJSONObject("error").getString("message"));

        // The minSdk 99 listing is still served here, yet a Play install answers storeManaged and
        // opens the store page without checking it.
        fromPlay(activity);
        assertTrue(call(activity, "install").getJSONObject("data").getBoolean("storeManaged"));
        assertEquals("https://play.google.com/store/apps/details?id=cat.erin.terramiran", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
