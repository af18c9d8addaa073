/*
 * Exports a file that the web layer sends as Base64. The request is checked first, then the system
 * create-document picker opens, and on return the decoded bytes are written to the chosen
 * location. The name, type and size are checked before the picker opens. The bytes are decoded and
 * written later, on the bridge's background executor.
 */
package cat.erin.terramiran;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.OutputStream;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {
    @PluginMethod
    public void save(PluginCall call) {
        // Missing values default to "", which then fails validation instead of throwing.
        String name = call.getString("name", "");
        String mime = call.getString("mime", "");
        String data = call.getString("base64", "");
        // Names need 1–100 characters from letters, digits, underscore and hyphen, plus a .txt,
        // .xml or .pdf extension. For example, "report-1.pdf" passes and "my report.pdf" fails on
        // the space. The length cap of 25165824 is 24 × 1024 × 1024 Base64 characters, which
        // decodes to about 18 MiB.
        if (
                !name.matches("[A-Za-z0-9_-]{1,100}\\.(txt|xml|pdf)") ||
                (
                        !mime.equals("text/plain") &&
                        !mime.equals("application/xml") &&
                        !mime.equals("application/pdf")
                ) ||
                data.isEmpty() ||
                data.length() > 25165824
        ) {
            call.reject("Invalid export file.");
            return;
        }
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            // "saved" names the @ActivityCallback method below, which receives the picker result.
            startActivityForResult(call, request, "saved");
        } catch (Exception ignored) {
            call.reject("Could not open the save dialog.");
        }
    }

    @ActivityCallback
    private void saved(PluginCall call, ActivityResult result) {
        // Returns quietly when no call is passed in, since there is nothing to resolve.
        if (call == null) return;
        JSObject response = new JSObject();
        // Backing out of the picker resolves with cancelled rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) {
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }
        if (
                result.getData() == null ||
                result.getData().getData() == null
        ) {
            call.reject("No save location returned.");
            return;
        }
        // The write is kept off the main thread, because the decode and the output may be large.
        getBridge().execute(() -> {
            // Mode "wt" truncates, so overwriting a larger existing file leaves none of its old
            // bytes behind.
            try (
                    OutputStream stream = getContext()
                            .getContentResolver()
                            .openOutputStream(
                                    result.getData().getData(),
                                    "wt"
                            )
            ) {
                // A null stream is treated as a failure and reaches the rejection below.
                if (stream == null) throw new Exception();
                // The Base64 text is read again from the call. Undecodable input throws and is
                // rejected by the same catch.
                stream.write(
                        Base64.decode(
                                call.getString("base64", ""),
                                Base64.NO_WRAP
                        )
                );
                response.put("saved", true);
                call.resolve(response);
            } catch (Exception ignored) {
                call.reject(
                        "Could not save the export. Please try another location."
                );
            }
        });
    }
}
