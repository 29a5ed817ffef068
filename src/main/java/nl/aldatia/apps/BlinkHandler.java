/*
 * Runs a task on the main thread every INTERVAL_MS after start() and keeps reposting it until
 * stop() removes it. The Runnable built in the constructor re-schedules itself after each run.
 */
package nl.aldatia.apps;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread twice a second from start until stop, to make a view blink.
 */
final class BlinkHandler {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;

    BlinkHandler(final Runnable task) {
        blink = new Runnable() {
            @Override
            public void run() {
                task.run();
                // The task reposts itself only after the task returns, so runs never overlap. If
                // the task throws, nothing is reposted.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    void start() {
        // Removing the pending post first keeps start() from running two chains at once, which
        // would double the rate. The first run comes one interval after start(), not at once.
        handler.removeCallbacks(blink);
        handler.postDelayed(blink, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(blink);
    }
}
