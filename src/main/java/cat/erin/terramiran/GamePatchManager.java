/*
 * Keeps downloaded copies of the game's web files on the device and chooses which copy loads at
 * start-up. A signed listing is fetched through Transport and checked against GamePatchPolicy.
 * Each listed file is then reused from the copy in use, or downloaded by hash, into a staging
 * folder that is renamed to the revision's folder. SharedPreferences hold the shared state: active
 * and previous revisions, pending and attempted flags for an unconfirmed revision, a blocked
 * revision and the highest sequence seen. The expected order is install, then boot on the next
 * launch, then ready once the page runs; a pending revision booted twice without ready is rolled
 * back.
 */
package cat.erin.terramiran;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GamePatchManager {
    /**
     * Fetches a URL and returns at most limit bytes; the default constructor uses http below, and
     * the second constructor accepts any other fetcher.
     */
    interface Transport { byte[] get(String url, long limit) throws Exception; }

    private final Context context;
    private final SharedPreferences prefs;
    private final File root;
    private final String publicKey;
    private final Transport transport;
    /**
     * Version code of the installed app, compared with each listing's minNativeBuild.
     */
    private final long nativeBuild;

    GamePatchManager(Context context) {
        this(context, GamePatchManager::http, PatchTrust.PUBLIC_KEY, "TerraGamePatches", "game-patches");
    }

    GamePatchManager(Context context, Transport transport, String publicKey, String preferences, String directory) {
        this.transport = transport;
        this.publicKey = publicKey;
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(preferences, Context.MODE_PRIVATE);
        root = new File(this.context.getFilesDir(), directory);
        try {
            // Failing to read this app's own package info becomes an unchecked exception, so
            // construction either has a build number or fails.
            nativeBuild = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /**
     * Reads the whole stream into memory and closes it. The check before each write makes input
     * one byte over max fail instead of being cut short, while exactly max bytes passes.
     */
    private static byte[] read(InputStream raw, long max) throws Exception {
        try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > max) throw new java.io.IOException("Game update exceeded its size limit.");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static String hash(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder();
        // Masking with 255 turns a signed byte such as -1 into 255, which formats as "ff"; the
        // result is 64 lowercase hex characters, the form GamePatchPolicy.file requires.
        for (byte b : digest) text.append(String.format(java.util.Locale.ROOT, "%02x", b & 255));
        return text.toString();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        File directory = file.getParentFile();
        // Parent folders are created for nested paths such as "img/a.png"; sync forces the bytes
        // to storage before write returns.
        if (!directory.isDirectory() && !directory.mkdirs()) throw new java.io.IOException("Cannot create update directory.");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
            output.getFD().sync();
        }
    }

    /**
     * Uses the same connection settings as the app update listing: no redirects, no cache, no
     * compression, and any status other than 200 throws.
     */
    private static byte[] http(String url, long max) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(20000); c.setReadTimeout(30000);
        c.setUseCaches(false); c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cookie", ""); c.setRequestProperty("Authorization", "");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("Game update server is unavailable.");
            return read(c.getInputStream(), max);
        } finally { c.disconnect(); }
    }

    /**
     * Revision and sequence of the web files shipped in the app's assets; a stored revision with a
     * lower sequence than this is discarded.
     */
    private JSONObject bundled() throws Exception {
        return new JSONObject(new String(read(context.getAssets().open("public/bundle-info.json"), 4096), "UTF-8"));
    }

    private File dir(String revision) throws Exception {
        // Requiring exactly 24 lowercase hex characters keeps a revision such as "../x" from
        // naming a folder outside root.
        if (!revision.matches("[a-f0-9]{24}")) throw new java.io.IOException("Invalid game revision.");
        return new File(root, revision);
    }

    /**
     * The envelope carries a base64 payload and signature; the signature over the raw payload
     * bytes is verified before the payload is parsed.
     */
    private JSONObject manifest(byte[] raw) throws Exception {
        JSONObject envelope = new JSONObject(new String(raw, "UTF-8"));
        byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
        GamePatchPolicy.verify(payload, Base64.decode(envelope.getString("signature"), Base64.NO_WRAP), Base64.decode(publicKey, Base64.NO_WRAP));
        JSONObject m = new JSONObject(new String(payload, "UTF-8"));
        // The listing must be for this package and runtime and must not require a newer app build
        // than nativeBuild.
        if (m.getInt("schema") != 1 || !context.getPackageName().equals(m.getString("packageId"))
            || m.getInt("runtime") != GamePatchPolicy.RUNTIME || m.getLong("minNativeBuild") > nativeBuild) {
            throw new java.io.IOException("This game update needs a newer Android app.");
        }
        // 9007199254740991 is 2^53 − 1, the largest integer a JavaScript number holds exactly.
        if (m.getLong("sequence") < 1 || m.getLong("sequence") > 9007199254740991L || !m.getString("revision").matches("[a-f0-9]{24}")) {
            throw new java.io.IOException("Invalid game revision.");
        }
        JSONArray files = m.getJSONArray("files");
        Set<String> paths = new HashSet<>();
        if (files.length() < 4 || files.length() > GamePatchPolicy.MAX_FILES) throw new java.io.IOException("Invalid game update file count.");
        long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            GamePatchPolicy.file(path, file.getLong("size"), file.getString("sha256"));
            // Paths are compared in lower case, so "Index.html" and "index.html" count as
            // duplicates.
            if (!paths.add(path.toLowerCase(java.util.Locale.ROOT))) throw new java.io.IOException("Duplicate game update path.");
            total += file.getLong("size");
        }
        // The declared sizes must add up to no more than MAX_TOTAL, and the five named entry files
        // must all be listed.
        if (total > GamePatchPolicy.MAX_TOTAL || !paths.containsAll(Arrays.asList("index.html", "mobile.js", "styles.css", "resources.json", "bundle-info.json"))) {
            throw new java.io.IOException("Incomplete game update.");
        }
        return m;
    }

    /**
     * Re-verifies a stored revision from disk. The saved signed listing is checked again, its
     * revision must match the folder name, and each file must have its declared size and hash; a
     * missing file throws when it is opened.
     */
    private JSONObject installed(String revision) throws Exception {
        File directory = dir(revision);
        JSONObject m = manifest(read(new FileInputStream(new File(directory, "signed-manifest.json")), 512 * 1024));
        if (!revision.equals(m.getString("revision"))) throw new java.io.IOException("Game revision mismatch.");
        JSONArray files = m.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            byte[] bytes = read(new FileInputStream(new File(directory, file.getString("path"))), file.getLong("size"));
            if (bytes.length != file.getLong("size") || !hash(bytes).equals(file.getString("sha256"))) throw new java.io.IOException("Stored game update is damaged.");
        }
        return m;
    }

    /**
     * An empty string means no downloaded revision is active and the bundled assets load.
     */
    synchronized String revision() { return prefs.getString("active", ""); }
    synchronized boolean pending() { return prefs.getBoolean("pending", false); }
    /**
     * commit writes synchronously and reports failure, which is turned into an exception here.
     */
    private void commit(SharedPreferences.Editor edit) throws Exception {
        if (!edit.commit()) throw new java.io.IOException("Cannot save game update state.");
    }

    /**
     * Returns the folder to load, or null to use the bundled files.
     */
    synchronized File boot() {
        try {
            String revision = revision();
            if (revision.isEmpty()) return null;
            // A pending update that was already launched once without becoming ready is treated as failed.
            if (pending() && prefs.getBoolean("attempted", false)) { rollback(); revision = revision(); }
            if (revision.isEmpty()) return null;
            // A stored revision older than the bundled files, e.g. sequence 7 against 9 bundled
            // after an app upgrade, is dropped.
            if (installed(revision).getLong("sequence") < bundled().getLong("sequence")) { clearActive(); return null; }
            // Marks the first launch of a pending revision; booting again without ready in between
            // rolls it back.
            if (pending()) commit(prefs.edit().putBoolean("attempted", true));
            return dir(revision);
        } catch (Exception error) {
            try {
                rollback();
                String previous = revision();
                if (!previous.isEmpty()) { installed(previous); return dir(previous); }
            } catch (Exception ignored) {}
            clearActive();
            return null;
        }
    }

    private void clearActive() {
        // Drops active and previous and resets both flags; blocked and the highest-sequence keys
        // are kept.
        prefs.edit().remove("active").remove("previous").putBoolean("pending", false).putBoolean("attempted", false).commit();
    }

    /**
     * Makes previous the active revision and blocks the one that was active, so check and install
     * refuse it later. Previous is kept only if it still verifies and is not older than the
     * bundled files; otherwise active becomes empty and the bundled files load.
     */
    synchronized void rollback() throws Exception {
        String active = revision();
        String previous = prefs.getString("previous", "");
        if (!previous.isEmpty()) {
            try { if (installed(previous).getLong("sequence") < bundled().getLong("sequence")) previous = ""; }
            catch (Exception ignored) { previous = ""; }
        }
        commit(prefs.edit().putString("active", previous).putString("blocked", active).remove("previous")
            .putBoolean("pending", false).putBoolean("attempted", false));
    }

    /**
     * Clearing pending makes the current revision permanent. Only a revision that boot() has
     * launched is confirmed, so a page that is still running the previous revision cannot confirm it.
     */
    synchronized void ready() throws Exception {
        if (pending() && prefs.getBoolean("attempted", false)) commit(prefs.edit().putBoolean("pending", false).putBoolean("attempted", false));
    }

    synchronized JSONObject info() throws Exception {
        JSONObject b = bundled();
        String active = revision();
        // When no download is active, the bundled revision is reported; rolledBack is true
        // whenever blocked holds a revision.
        return new JSONObject().put("revision", active.isEmpty() ? b.getString("revision") : active)
            .put("bundled", active.isEmpty()).put("runtime", GamePatchPolicy.RUNTIME)
            .put("nativeBuild", nativeBuild).put("pending", pending())
            .put("rolledBack", !prefs.getString("blocked", "").isEmpty());
    }

    private byte[] listing() throws Exception {
        return transport.get(GamePatchPolicy.ORIGIN + "stable/manifest.json", 512 * 1024);
    }

    /**
     * highest is the larger of the bundled and stored sequences. For example, with bundled 5 and
     * stored 8, a listing of 7 is refused. The same sequence as the stored highest with a
     * different revision is a conflict. An accepted listing is remembered, so an older one is
     * refused later.
     */
    synchronized JSONObject check() throws Exception {
        JSONObject m = manifest(listing());
        JSONObject out = info();
        long current = bundled().getLong("sequence");
        long highest = Math.max(current, prefs.getLong("highest", current));
        GamePatchPolicy.sequence(m.getLong("sequence"), highest, m.getString("revision"), prefs.getString("blocked", ""));
        if (m.getLong("sequence") == prefs.getLong("highest", 0) && !m.getString("revision").equals(prefs.getString("highestRevision", ""))) {
            throw new java.io.IOException("Game update sequence conflict.");
        }
        commit(prefs.edit().putLong("highest", m.getLong("sequence")).putString("highestRevision", m.getString("revision")));
        // available is true whenever the listed revision differs from the one in use.
        out.put("available", !out.getString("revision").equals(m.getString("revision"))).put("nextRevision", m.getString("revision"));
        return out;
    }

    /**
     * Reads a file from the revision in use, or from bundled assets when none is active; any
     * failure gives null so the caller downloads it instead.
     */
    private byte[] local(String path) {
        try {
            if (revision().isEmpty()) return read(context.getAssets().open("public/" + path), GamePatchPolicy.MAX_FILE);
            return read(new FileInputStream(new File(dir(revision()), path)), GamePatchPolicy.MAX_FILE);
        } catch (Exception ignored) { return null; }
    }

    synchronized JSONObject install() throws Exception {
        // Only one unconfirmed revision is allowed at a time.
        if (pending()) throw new java.io.IOException("Restart the app to finish the current game update.");
        byte[] listing = listing();
        JSONObject m = manifest(listing);
        String revision = m.getString("revision");
        long highest = Math.max(bundled().getLong("sequence"), prefs.getLong("highest", 0));
        GamePatchPolicy.sequence(m.getLong("sequence"), highest, revision, prefs.getString("blocked", ""));
        if (m.getLong("sequence") == prefs.getLong("highest", 0) && !revision.equals(prefs.getString("highestRevision", ""))) {
            throw new java.io.IOException("Game update sequence conflict.");
        }
        // Nothing is installed when the listing names the revision already in use.
        if (revision.equals(info().getString("revision"))) return new JSONObject().put("installed", false);
        if (!root.isDirectory() && !root.mkdirs()) throw new java.io.IOException("Cannot create game update storage.");
        File staging = new File(root, "staging");
        File target = dir(revision);
        // Clears leftovers from an interrupted install before staging.
        remove(staging); staging.mkdirs();
        try {
            JSONArray files = m.getJSONArray("files");
            int downloaded = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = file.getString("path"), sha = file.getString("sha256");
                // Reuse an identical file from the current revision before downloading it.
                byte[] bytes = local(path);
                if (bytes == null || bytes.length != file.getLong("size") || !hash(bytes).equals(sha)) {
                    // Downloads are addressed by content hash and capped at the declared size.
                    bytes = transport.get(GamePatchPolicy.ORIGIN + "files/" + sha, file.getLong("size"));
                    downloaded++;
                }
                // Every file, reused or downloaded, must match its size and hash before it is
                // written.
                if (bytes.length != file.getLong("size") || !hash(bytes).equals(sha)) throw new java.io.IOException("Game update file failed verification: " + path);
                write(new File(staging, path), bytes);
            }
            // The raw signed listing is stored so installed can verify the revision again at boot.
            write(new File(staging, "signed-manifest.json"), listing);
            if (target.exists()) remove(target);
            // Files are written into staging and renamed into place at the end, so the revision
            // folder appears only once all of them are written.
            if (!staging.renameTo(target)) throw new java.io.IOException("Cannot activate game update.");
            // The revision in use becomes the fallback, and pending puts the new one on trial at
            // the next boot.
            commit(prefs.edit().putString("previous", revision()).putString("active", revision).putBoolean("pending", true)
                .putBoolean("attempted", false).putLong("highest", m.getLong("sequence")).putString("highestRevision", revision));
            // Removes every other folder under root except the new and previous revisions, staging
            // included.
            for (File old : java.util.Objects.requireNonNull(root.listFiles())) {
                if (!old.getName().equals(revision) && !old.getName().equals(prefs.getString("previous", ""))) remove(old);
            }
            return new JSONObject().put("installed", true).put("revision", revision).put("downloadedFiles", downloaded);
        } finally { remove(staging); }
    }

    /**
     * Deletes depth-first because File.delete only removes empty directories; failed deletions are
     * not reported.
     */
    private static void remove(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        file.delete();
    }
}
