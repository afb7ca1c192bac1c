package com.pritafen.arabicmusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick Runnable on the main thread every 500 ms until stopped; used to blink the time
 * label while playback is paused. It needs no Context, so screens can build it in a field
 * initialiser.
 */
final class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing while already running.
     */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(repeater, INTERVAL_MS);
        }
    }

    /**
     * Stops ticking. The tick may have left the view hidden, so callers set it visible again.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(repeater);
    }
}
