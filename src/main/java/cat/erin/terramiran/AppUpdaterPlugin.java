/*
 * Reports the installed app version to the web layer and, unless UpdatePolicy.isPlay accepts the
 * installer package, whether the remote update listing offers a newer build. It also opens a store
 * or download link for that update. Both plugin calls hand their work to one background thread,
 * which reads package info, the installer name and the listing, then settles the PluginCall.
 * Install switches to the UI thread only to start the view intent. The shared executor is the only
 * state kept between calls.
 */
package cat.erin.terramiran;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {
    /**
     * One thread runs check and install in turn, so network reads stay off the caller's thread; it
     * is stopped in handleOnDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private PackageInfo current() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
    }

    /**
     * On API 28 and later the full 64-bit version code is read; older releases only have the int
     * field.
     */
    @SuppressWarnings("deprecation")
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Gives the package name of whatever installed this app, or null when it is unknown or the
     * lookup throws. API 30 and later use getInstallSourceInfo; older releases use the deprecated
     * call.
     */
    private String installer() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return getContext().getPackageManager()
                    .getInstallSourceInfo(getContext().getPackageName())
                    .getInstallingPackageName();
            }
            @SuppressWarnings("deprecation")
            String installer = getContext().getPackageManager().getInstallerPackageName(getContext().getPackageName());
            return installer;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Downloads the update listing and returns it only after every shape check passes; each failed
     * step throws a message that check and install pass straight to call.reject.
     */
    private JSONObject manifest() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(UpdatePolicy.MANIFEST).openConnection();
        // With redirects off, a 301 or 302 comes back as its own status and ends in the
        // unavailable error rather than a second request.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(20000); c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Cookie", "");
        c.setRequestProperty("Authorization", "");
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("Update server unavailable. Please try again later.");
            }
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The body is capped at 65536 bytes before each write; for example, with 63000
                    // bytes held and a 4096-byte read, 67096 exceeds the cap and the listing is
                    // rejected.
                    if (b.size() + count > 65536) {
                        throw new Exception("Update listing is too large.");
                    }
                    b.write(buffer, 0, count);
                }
                JSONObject m = new JSONObject(b.toString("UTF-8"));
                // The listing must use schema 1, name this exact package, and give a versionName
                // of 1 to 40 characters drawn from letters, digits and . + _ -.
                if (m.getInt("schema") != 1 || !getContext().getPackageName().equals(m.getString("packageId"))
                    || !m.getString("versionName").matches("[0-9A-Za-z.+_-]{1,40}")) {
                    throw new Exception("Invalid update listing.");
                }
                for (String n : new String[] {"versionCode","size"}) {
                    // Both fields must be JSON numbers with no fraction: a versionCode of 12.5
                    // gives getDouble 12.5 but getLong 12 and is rejected, while a quoted "12"
                    // fails the instanceof test.
                    if (!(m.get(n) instanceof Number) || m.getDouble(n) != m.getLong(n)) {
                        throw new Exception("Invalid update number.");
                    }
                }
                // Further checks on these four values are left to UpdatePolicy.validate; only a
                // listing that gets through it is returned.
                UpdatePolicy.validate(m.getLong("versionCode"), m.getLong("size"),
                    m.getString("sha256"), m.getString("url"));
                return m;
            }
        } finally { c.disconnect(); }
    }

    @PluginMethod
    public void check(PluginCall call) {
        worker.execute(() -> {
            try {
                PackageInfo info = current();
                String from = installer();
                // When storeManaged is true, no listing is fetched and available stays false.
                boolean storeManaged = UpdatePolicy.isPlay(from);
                JSObject out = new JSObject();
                out.put("currentVersion", info.versionName);
                out.put("currentBuild", code(info));
                out.put("installer", from == null ? "unknown" : from);
                out.put("storeManaged", storeManaged);
                out.put("available", false);
                if (!storeManaged) {
                    JSONObject manifest = manifest();
                    // A listing without minSdk counts as needing API 24. Available is true only
                    // when this device meets that level and the listed versionCode is strictly
                    // greater, e.g. listed 42 against installed 41.
                    boolean supported = manifest.optInt("minSdk", 24) <= Build.VERSION.SDK_INT;
                    out.put("unsupportedDevice", !supported);
                    out.put("available", supported && manifest.getLong("versionCode") > code(info));
                    // The listed details are copied into the result even when the device is
                    // unsupported or the build is not newer.
                    for (String name : new String[] { "versionName", "versionCode", "size", "sha256" }) {
                        out.put(name, manifest.get(name));
                    }
                }
                call.resolve(out);
            } catch (Exception error) {
                // Every failure, including listing errors, reaches the web layer as the
                // exception's message.
                call.reject(error.getMessage());
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                // The installer is read again here, so each install call picks its target on its
                // own.
                boolean storeManaged = UpdatePolicy.isPlay(installer());
                String target;
                if (storeManaged) {
                    // Store-managed installs open the store's page for this package instead of
                    // fetching the listing.
                    target = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                } else {
                    JSONObject manifest = manifest();
                    // These are the same tests as in check, but here a failure throws so the web
                    // layer gets a reason; an equal versionCode counts as already up to date.
                    if (manifest.optInt("minSdk", 24) > Build.VERSION.SDK_INT) {
                        throw new Exception("This update requires a newer Android version.");
                    }
                    if (manifest.getLong("versionCode") <= code(current())) {
                        throw new Exception("You already have the latest update.");
                    }
                    target = manifest.getString("url");
                }
                // The activity is started on the UI thread. The call resolves only after
                // startActivity returns without throwing, so browserOpened means the intent was
                // handed off, not that anything was downloaded.
                getActivity().runOnUiThread(() -> {
                    try {
                        // CATEGORY_BROWSABLE restricts the intent to activities that accept links
                        // opened from a browser.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target))
                            .addCategory(Intent.CATEGORY_BROWSABLE);
                        getActivity().startActivity(intent);
                        JSObject out = new JSObject();
                        out.put("browserOpened", true);
                        out.put("storeManaged", storeManaged);
                        call.resolve(out);
                    } catch (Exception error) {
                        call.reject("Could not open the update link.");
                    }
                });
            } catch (Exception error) { call.reject(error.getMessage()); }
        });
    }

    /**
     * shutdownNow interrupts a running task and discards any queued check or install before the
     * plugin is torn down.
     */
    @Override
    protected void handleOnDestroy() { worker.shutdownNow(); super.handleOnDestroy(); }
}
