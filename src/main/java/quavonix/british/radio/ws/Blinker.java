/*
 * Repeats a runnable on the main thread: once right after start(), then every 500 ms, until stop()
 * takes the pending tick off the queue.
 */
package quavonix.british.radio.ws;

import android.os.Handler;
import android.os.Looper;

/** Runs its runnable every half second between start() and stop(): the paused time blinks. */
final class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    /**
     * Keeps a second start() from posting another tick chain, which would make two ticks every
     * half second.
     */
    private boolean running;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
