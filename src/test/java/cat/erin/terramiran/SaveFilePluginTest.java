/*
 * Tests the SaveFile plugin's save method through the page bridge. Save first opens a
 * create-document dialog, so save() posts the call, checks the dialog, delivers the chosen result
 * to the activity, and only then reads the answer. Bad exports are refused before any dialog
 * opens.
 */
package cat.erin.terramiran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {
    /**
     * The test expects the saved file to hold the text "hello".
     */
    private static final String EXPORT = "{\"name\":\"notes.txt\",\"mime\":\"text/plain\",\"base64\":\"aGVsbG8=\"}";

    /** Posts save, checks the dialog it opens and answers it with the result code and data. */
    private static JSONObject save(MainActivity activity, int result, Intent data) throws Exception {
        String id = Page.post(activity, "SaveFile", "save", EXPORT);
        // No answer yet, because the call opened the dialog and waits for its result.
        assertNull(Page.answer(activity, id));
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.intent.getAction());
        assertEquals("text/plain", dialog.intent.getType());
        assertEquals("notes.txt", dialog.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Delivers the result to the activity as if the system picker had returned it.
        shadowOf(activity).receiveResult(dialog.intent, result, data);
        return Page.answer(activity, id);
    }

    @Test
    public void saveWritesTheExportWhereTheUserChooses() throws Exception {
        File file = File.createTempFile("export", ".txt");
        JSONObject answer = save(Page.start().get(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(answer.getJSONObject("data").getBoolean("saved"));
        assertEquals("hello", Files.readString(file.toPath()));
    }

    @Test
    public void saveAnswersCancelMissingLocationAndBadExports() throws Exception {
        MainActivity activity = Page.start().get();
        assertTrue(save(activity, Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("cancelled"));
        // RESULT_OK with no data Uri is an error, not a cancel.
        assertEquals("No save location returned.", save(activity, Activity.RESULT_OK, new Intent()).getJSONObject("error").getString("message"));
        // A name with a path part, a MIME type other than text/plain, and empty content each fail
        // validation.
        for (String bad : new String[] {EXPORT.replace("notes.txt", "../notes.txt"), EXPORT.replace("text/plain", "text/html"),
                EXPORT.replace("aGVsbG8=", "")}) {
            assertEquals("Invalid export file.", Page.call(activity, "SaveFile", "save", bad).getJSONObject("error").getString("message"));
        }
        // None of the bad exports opened a dialog, so none remains to take.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
