/*
 * Runs the game-update actions that the web layer asks for on one background thread, so calls are
 * handled one at a time in the order they arrive. Each action gets its result from the
 * GamePatchManager owned by the hosting MainActivity. The result's toString() text is parsed into
 * a JSObject and resolved back to JavaScript. A successful install resolves first and then
 * rebuilds the activity after a short delay.
 */
package cat.erin.terramiran;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "GamePatches")
public class GamePatchesPlugin extends Plugin {
    /**
     * A single thread keeps manager operations from overlapping, even when JavaScript fires
     * several calls at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private GamePatchManager manager() {
        // This cast needs the host to be MainActivity, and it returns null until
        // MainActivity.load() has created the manager.
        return ((MainActivity) getActivity()).gamePatches();
    }

    @PluginMethod
    public void info(PluginCall call) {
        worker.execute(() -> {
            try {
                // JSObject parses the JSON text, so malformed output throws and falls into the
                // fixed rejection below.
                call.resolve(new JSObject(manager().info().toString()));
            } catch (Exception ignored) {
                call.reject("Cannot read game update state.");
            }
        });
    }

    @PluginMethod
    public void check(PluginCall call) {
        worker.execute(() -> {
            try {
                call.resolve(new JSObject(manager().check().toString()));
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void ready(PluginCall call) {
        worker.execute(() -> {
            try {
                // MainActivity's rollback timer acts only while patches.pending() is still true
                // when it fires.
                manager().ready();
                call.resolve();
            } catch (Exception ignored) {
                call.reject("Cannot confirm game update startup.");
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                JSObject result = new JSObject(manager().install().toString());
                // The call resolves before any recreate, so JavaScript gets the install result
                // before the activity is rebuilt.
                call.resolve(result);
                if (result.optBoolean("installed")) {
                    // recreate() must run on the main thread. The extra 250 ms gap follows the
                    // resolve.
                    getActivity().runOnUiThread(
                            () -> new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> getActivity().recreate(),
                                    250
                            )
                    );
                }
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one.
        worker.shutdownNow();
        super.handleOnDestroy();
    }
}
