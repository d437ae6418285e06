/*
 * Runs a counting task on a background thread via ThreadUtils under Robolectric's controlled
 * clock, and checks how pause, unpause and stop change the count. Each run increments runs and
 * reschedules itself with sendDelay.
 */
package com.cydalin.library.utils;

import android.os.Handler;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {
    private int runs;
    private final ThreadUtils.ControlledRunnable task = new ThreadUtils.ControlledRunnable(1000) {
        @Override
        public void run() {
            runs++;
            sendDelay();
        }
    };

    /**
     * Steps one second at a time and idles the looper after each step, so each rescheduled tick
     * comes due and runs before the clock moves on.
     */
    private void after(int seconds, HandlerThread thread) {
        for (int i = 0; i < seconds; i++) {
            ShadowSystemClock.advanceBy(1, SECONDS);
            shadowOf(thread.getLooper()).idle();
        }
    }

    @Test
    public void pausedTicksWaitAndStoppedOnesEndForGood() {
        HandlerThread thread = ThreadUtils.runTaskInBackground(task);
        // The first run happens here, before any time passes, which is why two seconds later the
        // count is 3, not 2.
        shadowOf(thread.getLooper()).idle();
        after(2, thread);
        assertEquals(3, runs);
        task.pause();
        after(3, thread);
        assertEquals(3, runs);
        task.unpause();
        after(1, thread);
        assertEquals(4, runs);
        task.stop();
        // Unpausing after stop checks that stop stays in force.
        task.unpause();
        after(3, thread);
        assertEquals(4, runs);
        // the looper still serves the thread, as the finish dialog needs
        boolean[] served = {false};
        new Handler(thread.getLooper()).post(() -> served[0] = true);
        shadowOf(thread.getLooper()).idle();
        assertTrue(served[0]);
    }

    @Test
    public void controlsDoNotFailBeforeTheTaskStarts() {
        // These calls reach a task never handed to runTaskInBackground, and none of them runs it.
        task.pause();
        task.unpause();
        task.sendDelay();
        task.stop();
        assertEquals(0, runs);
    }
}
