/*
 * Checks that Log writes formatted lines to log.txt in the app's private "logs" directory and
 * rotates files once one passes 5 MiB. Writing happens after the call returns, so the test polls
 * the file system.
 */
package com.nortalix.common.log;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private static void waitForFile(File file) throws InterruptedException {
        // Gives up after 500 × 20 ms = 10 s without failing; the caller's assertions report a
        // timeout.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void writesLinesAndRotatesPastFiveMiB() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getDir("logs", Context.MODE_PRIVATE);
        Log.init(RuntimeEnvironment.getApplication(), false);
        Log.logInfo("Tag", "hello");
        File log = new File(dir, "log.txt");
        String text = "";
        for (int i = 0; i < 500 && !text.contains("hello"); i++) {
            Thread.sleep(20);
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        // Matches the whole file, so it must hold exactly one line: timestamp with milliseconds, a
        // braced field, [INFO], [Tag], the message, and a newline.
        assertTrue(text, text.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\{[^}]+\\} \\[INFO\\] \\[Tag\\] hello\n"));

        // 24 writes of 512 Ki 'x' characters come to about 12 MiB. That is enough to pass 5 MiB
        // twice and produce both log.1.txt and log.2.txt.
        char[] chunk = new char[512 * 1024];
        Arrays.fill(chunk, 'x');
        for (int i = 0; i < 24; i++) {
            Log.logDebug("Tag", new String(chunk));
        }
        waitForFile(new File(dir, "log.2.txt"));
        assertTrue(new File(dir, "log.2.txt").exists());
        // Larger than 5 MiB, so a file is rotated only after its size has gone past the limit.
        assertTrue(new File(dir, "log.1.txt").length() > 5 * 1024 * 1024);
        assertTrue(log.exists());
    }
}
