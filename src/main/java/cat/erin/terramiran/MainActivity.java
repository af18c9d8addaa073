/*
 * Hosts the Capacitor bridge and chooses which web content it serves. A patched directory from
 * GamePatchManager.boot() is used when one is returned, otherwise the bundled "public" assets.
 * When a patch is still pending after load, a 30-second timer rolls it back and recreates the
 * activity unless startup is confirmed first. If the rollback fails, the activity finishes
 * instead.
 */
package cat.erin.terramiran;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import java.io.File;

public class MainActivity extends BridgeActivity {
    private GamePatchManager patches;
    /**
     * Main-thread handler that owns the rollback timer, so onDestroy can cancel it.
     */
    private final Handler startup = new Handler(Looper.getMainLooper());

    GamePatchManager gamePatches() {
        return patches;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge is built there.
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(SaveFilePlugin.class);
        registerPlugin(GamePatchesPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void load() {
        // The manager is created here, before the bridge loads, so GamePatchesPlugin always finds
        // it through gamePatches().
        patches = new GamePatchManager(this);
        // Drop stored Capacitor WebView settings before the bridge loads.
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit().clear().commit();
        // A null result means there is no usable patch, and the app falls back to the packaged
        // assets.
        File patched = patches.boot();
        bridgeBuilder.setServerPath(new ServerPath(
                patched == null ? ServerPath.PathType.ASSET_PATH : ServerPath.PathType.BASE_PATH,
                patched == null ? "public" : patched.getAbsolutePath()
        ));
        super.load();
        if (patches.pending()) {
            // Roll back a patch that is not confirmed as ready in time.
            startup.postDelayed(() -> {
                // This is checked again at fire time, because a ready() call during the 30 seconds
                // leaves nothing to roll back.
                if (!patches.pending()) return;
                try {
                    patches.rollback();
                    recreate();
                } catch (Exception ignored) {
                    // If the rollback itself fails, the activity closes rather than staying on
                    // unconfirmed content.
                    finish();
                }
            }, 30000);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the pending rollback so it cannot run against a destroyed activity.
        startup.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
