package com.cydalin.library.utils;

import android.os.Handler;
import android.os.HandlerThread;

public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Start a background thread with its own looper and run the task on it
     *
     * @return the started thread
     */
    public static HandlerThread runTaskInBackground(Runnable task) {
        HandlerThread thread = new HandlerThread("background-task");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        if (task instanceof ControlledRunnable) {
            ((ControlledRunnable) task).handler = handler;
        }
        handler.post(task);
        return thread;
    }

    /**
     * A task that posts itself again after a delay, and can be paused, resumed and stopped
     */
    public abstract static class ControlledRunnable implements Runnable {
        private final long delay;
        private Handler handler;
        private boolean paused;
        private boolean stopped;

        public ControlledRunnable(long delay) {
            this.delay = delay;
        }

        /**
         * Run the task again after the delay, unless it is paused or stopped
         */
        public synchronized void sendDelay() {
            if (handler != null && !paused && !stopped) {
                handler.postDelayed(this, delay);
            }
        }

        public synchronized void pause() {
            paused = true;
            cancel();
        }

        public synchronized void unpause() {
            if (paused) {
                paused = false;
                sendDelay();
            }
        }

        /**
         * End the task for good; the thread's looper keeps running for whatever else it serves
         */
        public synchronized void stop() {
            stopped = true;
            cancel();
        }

        private void cancel() {
            if (handler != null) {
                handler.removeCallbacks(this);
            }
        }
    }
}
