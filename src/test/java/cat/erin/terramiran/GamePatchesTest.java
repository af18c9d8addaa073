/*
 * Tests GamePatchManager directly with an in-memory fetcher, and once through the page bridge. The
 * fetcher answers URLs from the served map. publish() fills that map with a signed listing and
 * with every file keyed by its SHA-256. Each test signs with a freshly generated P-256 key that
 * the manager is built with, so only listings from that test verify. The tests follow the patch
 * lifecycle: check, install (which leaves the revision pending), boot (which picks the folder to
 * serve), and ready (which confirms the revision served by that boot).
 */
package cat.erin.terramiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StaticHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class GamePatchesTest {
    /**
     * The revision reported while only the bundled assets are active; it has 24 characters, like
     * A, B and C.
     */
    private static final String BUNDLED = "0123456789abcdef01234567";
    /**
     * Every published file except index.html has content path+revision, so each revision gives
     * different hashes, for example "mobile.js" + A.
     */
    private static final String A = "aaaaaaaaaaaaaaaaaaaaaaa1", B = "bbbbbbbbbbbbbbbbbbbbbbb2", C = "ccccccccccccccccccccccc3";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Full URL to body. It is shared by the fetcher lambda and publish(), and entries from earlier
     * publishes stay in place.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private KeyPair keys;
    private String publicKey;
    private GamePatchManager manager;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        // The fetcher ignores the size limit. Files are expected under
        // getFilesDir()/game-patches/REVISION, as dir() shows.
        manager = new GamePatchManager(app, (url, limit) -> {
            // Any URL that was not published fails like a down server, so install stops on the
            // first file missing from the map.
            if (!served.containsKey(url)) throw new java.io.IOException("Game update server is unavailable.");
            return served.get(url);
        }, publicKey, "TerraGamePatches", "game-patches");
    }

    private static String sha256(byte[] bytes) throws Exception {
        // HexFormat.of() gives lowercase hex, matching the sha256 strings put into the listing and
        // the file URLs.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Serves a listing of the revision signed with the test key, and its files by hash; gives the listing. */
    private byte[] publish(long sequence, String revision, String... extraPaths) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // index.html is copied byte for byte from the bundled assets, so its hash equals the
        // bundle's own copy.
        try (java.io.InputStream index = app.getAssets().open("public/index.html")) { files.put("index.html", index.readAllBytes()); }
        for (String path : new String[] {"mobile.js", "styles.css", "resources.json", "bundle-info.json"}) files.put(path, (path + revision).getBytes());
        // Extra paths get empty bodies; they exist to inject entries such as "../escape.js".
        for (String path : extraPaths) files.put(path, new byte[0]);
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String sha = sha256(file.getValue());
            list.put(new JSONObject().put("path", file.getKey()).put("size", file.getValue().length).put("sha256", sha));
            // Files are addressed by hash alone, so two paths with equal content share one URL.
            served.put(GamePatchPolicy.ORIGIN + "files/" + sha, file.getValue());
        }
        // runtime 1 and minNativeBuild 1 match the runtime and nativeBuild that info reports, so
        // these never block a listing.
        byte[] payload = new JSONObject().put("schema", 1).put("packageId", "cat.erin.terramiran").put("runtime", 1).put("minNativeBuild", 1)
            .put("sequence", sequence).put("revision", revision).put("files", list).toString().getBytes(StandardCharsets.UTF_8);
        // The signature covers the exact payload bytes. The payload travels base64-encoded, so the
        // verifier checks those bytes rather than re-serialised JSON.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        byte[] listing = new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
            .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString().getBytes(StandardCharsets.UTF_8);
        // Each publish replaces the listing check sees, while the earlier files stay downloadable.
        served.put(GamePatchPolicy.ORIGIN + "stable/manifest.json", listing);
        return listing;
    }

    private File dir(String revision) {
        return new File(app.getFilesDir(), "game-patches/" + revision);
    }

    private void refuses(String message, ThrowingRunnable action) {
        // assertThrows returns the exception, and its message must match exactly.
        assertEquals(message, assertThrows(Exception.class, action::run).getMessage());
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void pageCallsInfoCheckAndReadyThroughTheApp() throws Exception {
        MainActivity activity = Page.start().get();
        // With only the bundle active: bundled true, runtime 1, nativeBuild 1, nothing pending and
        // no rollback.
        JSONObject info = Page.call(activity, "GamePatches", "info", "{}").getJSONObject("data");
        assertEquals(BUNDLED + " true 1 1 false false", info.getString("revision") + " " + info.getBoolean("bundled") + " " + info.getInt("runtime")
            + " " + info.getLong("nativeBuild") + " " + info.getBoolean("pending") + " " + info.getBoolean("rolledBack"));

        // The activity's manager fetches over HTTPS, so the listing goes to the file server, not
        // the map. It verifies with its own key, so a listing signed by this test's key fails the
        // signature check, which proves the fetch and verification ran.
        Path www = Files.createTempDirectory("patches");
        Path listing = www.resolve("downloads.example/android/game/stable/manifest.json");
        Files.createDirectories(listing.getParent());
        Files.write(listing, publish(2, A));
        HttpsServer server = StaticHttpsServer.start(www, Paths.get(System.getProperty("stub.keystore")));
        try {
            JSONObject check = Page.call(activity, "GamePatches", "check", "{}");
            assertEquals("Game update signature is invalid.", check.getJSONObject("error").getString("message"));
        } finally { server.stop(0); }
        // ready succeeds even with no patch pending.
        assertTrue(Page.call(activity, "GamePatches", "ready", "{}").getBoolean("success"));
    }

    @Test
    public void checkOffersANewerListingAndRefusesBrokenRules() throws Exception {
        publish(2, A);
        JSONObject check = manager.check();
        assertTrue(check.getBoolean("available"));
        assertEquals(A, check.getString("nextRevision"));
        publish(1, B);
        // After check saw sequence 2 for A, a lower sequence is outdated. The same sequence with a
        // different revision is a conflict.
        refuses("Outdated game update listing.", manager::check);
        publish(2, B);
        refuses("Game update sequence conflict.", manager::check);
        publish(3, B, "../escape.js");
        refuses("Invalid game update path.", manager::check);
    }

    @Test
    public void installFetchesFilesByHashAndActivatesThePatchPending() throws Exception {
        publish(2, A);
        // The correct hash now serves tampered bytes, so the download fails verification. The
        // bundle must stay active and no folder for A may remain.
        served.put(GamePatchPolicy.ORIGIN + "files/" + sha256("mobile.js".concat(A).getBytes()), "mobile.js-tampered".getBytes());
        refuses("Game update file failed verification: mobile.js", manager::install);
        assertEquals(BUNDLED, manager.info().getString("revision"));
        assertFalse(dir(A).exists());

        publish(2, A);
        JSONObject installed = manager.install();
        // Four of the five listed files were downloaded; index.html is the one identical to a
        // bundled asset.
        assertEquals("true " + A + " 4", installed.getBoolean("installed") + " " + installed.getString("revision") + " " + installed.getInt("downloadedFiles"));
        JSONObject info = manager.info();
        // info reports the new revision at once, though it stays pending until a boot and ready
        // confirm it.
        assertEquals(A + " false true", info.getString("revision") + " " + info.getBoolean("bundled") + " " + info.getBoolean("pending"));
        assertEquals("mobile.js" + A, Files.readString(new File(dir(A), "mobile.js").toPath()));
        refuses("Restart the app to finish the current game update.", manager::install);
    }

    @Test
    public void bootRollsBackAPatchThatNeverBecameReady() throws Exception {
        publish(2, A);
        manager.install();
        // The page still running the bundle signals ready before the restart: that confirms nothing.
        manager.ready();
        // The first boot serves the pending patch. With no ready after it, the next boot rolls
        // back to the bundle and returns null.
        assertEquals(dir(A), manager.boot());
        assertNull(manager.boot());
        JSONObject info = manager.info();
        assertEquals(BUNDLED + " true false", info.getString("revision") + " " + info.getBoolean("rolledBack") + " " + info.getBoolean("pending"));
        // After a rollback, check refuses the same listing; a higher sequence, as in publish(3,
        // B), is accepted again.
        refuses("This game update failed to start; waiting for a corrected update.", manager::check);

        publish(3, B);
        manager.install();
        assertEquals(dir(B), manager.boot());
        manager.ready();
        // ready after the boot confirms B, so later boots keep serving it and nothing is pending.
        assertEquals(dir(B), manager.boot());
        assertFalse(manager.pending());
    }

    @Test
    public void bootFallsBackFromDamagedOrOutdatedPatches() throws Exception {
        publish(2, A);
        manager.install();
        manager.boot();
        manager.ready();
        publish(3, B);
        manager.install();
        // Changing a file in dir(B) makes boot reject it and fall back to the last confirmed
        // revision A. Damaging A too leaves only the bundle.
        Files.writeString(new File(dir(B), "mobile.js").toPath(), "mobile.js" + C);
        assertEquals(dir(A), manager.boot());
        Files.writeString(new File(dir(A), "mobile.js").toPath(), "mobile.js" + C);
        assertNull(manager.boot());
        assertTrue(manager.info().getBoolean("bundled"));

        publish(4, C);
        manager.install();
        assertEquals(dir(C), manager.boot());
        manager.ready();
        // An app update ships a bundle newer than the patch.
        File apk = new File(app.getCacheDir(), "update.apk");
        // A minimal APK whose bundle-info.json carries sequence 5, newer than patch C's 4.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/public/bundle-info.json"));
            zip.write(("{\"revision\": \"" + BUNDLED + "\", \"sequence\": 5}").getBytes());
        }
        AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Returning itself as application context and the new assets makes the manager read the
        // updated bundle-info.
        Context updated = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };
        // The null fetcher shows that boot never downloads.
        GamePatchManager afterUpdate = new GamePatchManager(updated, null, publicKey, "TerraGamePatches", "game-patches");
        assertNull(afterUpdate.boot());
        // The old manager also reports bundled, so what boot changed is stored outside the manager
        // object.
        assertTrue(manager.info().getBoolean("bundled"));
    }
}
