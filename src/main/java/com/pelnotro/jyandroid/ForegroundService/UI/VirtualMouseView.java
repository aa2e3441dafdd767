/*
 * Draws a cursor image in its own overlay window and moves that window to a clamped pointer
 * position. Position state is guarded by the view's lock, while each window change is posted to
 * the main thread, so any thread may call it; moves made before the first show only record the
 * position.
 */
package com.pelnotro.jyandroid.ForegroundService.UI;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The virtual mouse pointer drawn over the game in pointer mode. */
public class VirtualMouseView extends FrameLayout {
    /**
     * One main-thread handler is shared by all instances, and every WindowManager and visibility
     * call goes through it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    public final View pointerView;
    private final WindowManager windows;
    private final WindowManager.LayoutParams params;
    private int x, y;

    public VirtualMouseView(Context context) {
        super(context);
        windows = context.getSystemService(WindowManager.class);
        ImageView pointer = new ImageView(context);
        // The drawable is looked up by name; the lookup gives 0 when the app has no such drawable,
        // and the image then stays empty.
        int cursor = context.getResources().getIdentifier("cursor", "drawable", context.getPackageName());
        if (cursor != 0) pointer.setImageResource(cursor);
        pointerView = pointer;
        // 24 dp in pixels, e.g. 66 at a density of 2.75.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        addView(pointerView, new LayoutParams(size, size));
        // The window is neither focusable nor touchable, so input reaches the app beneath; the
        // overlay type needs the draw-over-apps permission.
        params = new WindowManager.LayoutParams(size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
    }

    public synchronized Point getPosition() {
        return new Point(x, y);
    }

    public void show(Point at) {
        moveTo(at.x, at.y);
        main.post(() -> {
            // The window is added only once; later calls to show just make it visible again.
            if (!isAttachedToWindow()) windows.addView(this, params);
            setVisibility(VISIBLE);
        });
    }

    public void hide() {
        main.post(() -> setVisibility(GONE));
    }

    public void moveBy(int dx, int dy) {
        moveTo(x + dx, y + dy);
    }

    // Kept on the screen; the window follows on the main thread
    public synchronized void moveTo(int toX, int toY) {
        DisplayMetrics screen = getResources().getDisplayMetrics();
        // Each coordinate is kept between 0 and the last pixel, e.g. moveTo(-5, 2500) on a
        // 1080x2400 screen gives (0, 2399).
        x = Math.max(0, Math.min(screen.widthPixels - 1, toX));
        y = Math.max(0, Math.min(screen.heightPixels - 1, toY));
        params.x = x;
        params.y = y;
        main.post(() -> {
            if (isAttachedToWindow()) windows.updateViewLayout(this, params);
        });
    }
}
