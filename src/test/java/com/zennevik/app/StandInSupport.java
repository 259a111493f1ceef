/*
 * Test helpers: start a JbsStandIn server and point the app's relay base URL at it, and wait for
 * asynchronous results while driving Robolectric's paused main looper.
 */
package com.zennevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.zennevik.stubs.JbsStandIn;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in server of stubs/ and waits on the app's paused main looper. */
public class StandInSupport {

    /** On a free port, with the app's relay setting pointed at it. */
    public static JbsStandIn startStandIn() throws Exception {
        JbsStandIn standIn = JbsStandIn.start(0);
        // Must be written before the activity is built, because JbsConfig.load reads it in
        // onCreate. The trailing "/" is needed because JbsConfig appends path names directly;
        // commit writes synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("jbs_base_url", "http://127.0.0.1:" + standIn.getPort() + "/").commit();
        return standIn;
    }

    /** Runs the main looper, moving its clock on past JbsQueue's re-polls, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A deadline 10 s ahead, in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.nanoTime() < end);
            // The sleep gives network threads time to run. Each idleFor then advances the looper
            // clock 100 ms, so delayed posts also run.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
