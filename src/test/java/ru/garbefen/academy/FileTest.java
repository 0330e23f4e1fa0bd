/*
 * Checks the document-picker round trips behind saveFile and openBackup. saveFile must reject
 * names and MIME types it does not accept and allow only one pending pick. It then writes the text
 * to the stream the picked Uri opens. openBackup must pass the picked file's text to the page's
 * academyFileOpened callback, or an empty result when the pick is cancelled.
 */
package ru.garbefen.academy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J11, J12: the parent saves a file and restores a backup through Android's document picker. */
public class FileTest extends AppCase {
    private static final Uri FILE = Uri.parse("content://documents/1");

    /** Waits for the activity's file thread and the result it posts to the page. */
    private String pageResult() throws Exception {
        // Reading and writing happen off the main thread. The loop sleeps and drains the main
        // looper up to 200 times, about two seconds, until the callback script shows up.
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()).contains("academyFileOpened"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    @Test
    public void savesTheTextWhereTheParentPicks() throws Exception {
        String token = "{token:'" + token() + "',text:'{}',";
        // The .txt name is refused, and so is an .html name paired with text/plain; only the
        // matching pair below passes.
        assertFalse(call("saveFile", token + "name:'notes.txt'}").getBoolean("ok"));
        assertFalse(call("saveFile", token + "name:'academy-report-2026-12-16.html',mime:'text/plain'}")
                .getBoolean("ok"));
        assertTrue(call("saveFile", token + "name:'academy-report-2026-12-16.html',mime:'text/html'}")
                .getBoolean("ok"));
        // A second save while the first picker is still open gets an error instead of a second
        // picker.
        assertEquals("Сначала завершите выбор файла",
                call("saveFile", token + "name:'academy-progress-2026-12-16.academy'}").getString("error"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("academy-report-2026-12-16.html", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(FILE, saved);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        // The stream is written on another thread, so the test waits up to about two seconds for
        // bytes to arrive.
        for (int i = 0; i < 200 && saved.size() == 0; i++) Thread.sleep(10);
        assertEquals("{}", saved.toString(UTF_8));
    }

    @Test
    public void handsAPickedBackupToThePage() throws Exception {
        String token = "{token:'" + token() + "'}";
        assertTrue(call("openBackup", token).getBoolean("ok"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity.getContentResolver()).registerInputStream(FILE,
                new ByteArrayInputStream("{\"academy\":\"progress\"}".getBytes(UTF_8)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals("window.academyFileOpened&&window.academyFileOpened("
                + "{\"text\":\"{\\\"academy\\\":\\\"progress\\\"}\",\"error\":\"\"})", pageResult());
        call("openBackup", token);
        // The same pick intent is reused for the second result. A cancel still calls back, with
        // empty text and an empty error.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertTrue(pageResult().endsWith("({\"text\":\"\",\"error\":\"\"})"));
    }
}
