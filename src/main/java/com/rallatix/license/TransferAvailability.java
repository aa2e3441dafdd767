package com.rallatix.license;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Polls, for up to two minutes, whether the entered key has become available
// for transfer and notifies the activity once it has, then stops. At most one
// watcher is alive at a time; editing or clearing the key or finishing the
// screen cancels it.
public final class TransferAvailability {

    // Window during which the key is allowed to become transfer-eligible.
    private static final long WINDOW_MS = 2 * 60 * 1000L;
    // Probe interval.
    private static final long INTERVAL_MS = 15 * 1000L;
    /**
     * Ticks and probe results run on the main thread, so the checks in check and finish read
     * active there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single worker runs probes one at a time, in order.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private static TransferAvailability active;

    private final LicenseActivity activity;
    private final EditText input;
    private final String key;
    /**
     * elapsedRealtime ignores wall-clock changes. A 2-minute window with a 15 s interval allows
     * about 8 probes.
     */
    private final long expires = SystemClock.elapsedRealtime() + WINDOW_MS;
    /**
     * One Runnable instance, so removeCallbacks in stop removes exactly the ticks this watcher
     * posted.
     */
    private final Runnable tick = this::check;
    /**
     * Set on the main thread and read on the worker, hence volatile.
     */
    private volatile boolean cancelled;

    private TransferAvailability(LicenseActivity activity, EditText input, String key) {
        this.activity = activity;
        this.input = input;
        this.key = key;
    }

    public static void start(LicenseActivity activity, EditText input) {
        if (active != null) {
            // Passes the old watcher's own activity, so any previous watcher is always cancelled.
            stop(active.activity);
        }
        String key = LicenseProof.normalize(input.getText().toString());
        // An empty key leaves no watcher running.
        if (key.isEmpty()) {
            return;
        }
        active = new TransferAvailability(activity, input, key);
        // The first probe comes one interval after start, not immediately.
        MAIN.postDelayed(active.tick, INTERVAL_MS);
    }

    public static void stop(LicenseActivity activity) {
        TransferAvailability watcher = active;
        // A stop from a different activity is ignored.
        if (watcher == null || watcher.activity != activity) {
            return;
        }
        watcher.cancelled = true;
        MAIN.removeCallbacks(watcher.tick);
        active = null;
    }

    // The watch belongs to this exact key, on this screen, inside the window,
    // and never after the key changed underneath us.
    private boolean stillCurrent() {
        return active == this
                && SystemClock.elapsedRealtime() < expires
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && key.equals(LicenseProof.normalize(input.getText().toString()));
    }

    private void check() {
        if (!stillCurrent()) {
            // Only clear active if it is still this, so a newer watcher survives.
            if (active == this) {
                stop(activity);
            }
            return;
        }
        if (!activity.hasWindowFocus()) {
            // No probing while the screen has no focus, just re-arm the timer.
            MAIN.postDelayed(tick, INTERVAL_MS);
            return;
        }
        WORKER.execute(() -> {
            // A probe already underway still posts finish, and stillCurrent drops its result
            // there.
            if (cancelled) {
                return;
            }
            boolean available = false;
            try {
                available = new LicenseClient(activity.getApplicationContext())
                        .transferAvailable(key);
            } catch (Exception e) {
                // Errors are not transfer evidence; keep waiting.
            }
            final boolean result = available;
            MAIN.post(() -> finish(result));
        });
    }

    private void finish(boolean available) {
        if (!stillCurrent()) {
            if (active == this) {
                stop(activity);
            }
            return;
        }
        if (available) {
            // Stop first so no tick is still pending when the activity is notified.
            stop(activity);
            activity.notifyTransferAvailable();
        } else {
            // A false result or a failed probe both re-arm the timer.
            MAIN.postDelayed(tick, INTERVAL_MS);
        }
    }
}
