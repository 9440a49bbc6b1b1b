/*
 * Drives periodic position checks through a Handler on the main looper. Each tick calls the
 * checker, then posts itself again only while isRunning is set.
 */
package org.ralsavik.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls checkPosition on the main thread every 500 ms while started.
 */
public class PlayTimer {
    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVideoPositionChecker checker;
    private boolean isRunning = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            checker.checkPosition();
            // Checked after checkPosition, so a stop made inside the checker ends the chain
            // without a further post.
            if (isRunning) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public interface IVideoPositionChecker {
        void checkPosition();
    }

    public PlayTimer(IVideoPositionChecker checker) {
        this.checker = checker;
    }

    /**
     * A second start while running does not add ticks.
     */
    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        // The first check comes 500 ms after start, not at once.
        handler.postDelayed(tick, TICK_MS);
    }

    public void stop() {
        isRunning = false;
        // Removes a queued tick, so none runs after stop.
        handler.removeCallbacks(tick);
    }
}
