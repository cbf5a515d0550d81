/*
 * Checks under Robolectric that, once initXLog has run, an info-level file log call writes its
 * formatted message to the current day's .log file in LibraryConstants.LOG_FILE_DIR, prefixed with
 * a timestamp and the level.
 */
package com.lorrera.card.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Console and file logging through xLog. */
@RunWith(RobolectricTestRunner.class)
public class LoggerUtilTest {

    @Test
    public void fileLogLandsInTheDailyFile() throws Exception {
        LoggerUtil.initXLog();
        LoggerUtil.i_file("card read %s", "ok");
        File log = new File(LibraryConstants.LOG_FILE_DIR, DateUtil.getDateYMD() + ".log");
        String expected = "-I:\tcard read ok\n";
        String text = "";
        // The file is reread up to 50 times, 100 ms apart (about 5 s), stopping as soon as the
        // expected line shows up, so a write that lands after i_file returns is still seen; a file
        // not yet created counts as empty text.
        for (int i = 0; i < 50 && !text.contains(expected); i++) {
            Thread.sleep(100);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        // The line must be a yyyy-MM-dd HH:mm:ss timestamp directly followed by -I:, a tab, the
        // formatted message and a newline; (?s) lets .* span the file's other lines, and text as
        // the message shows the file content when the assert fails.
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}-I:\tcard read ok\n.*"));
    }
}
