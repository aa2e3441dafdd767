package app.target;

import android.graphics.Point;

import app.inject.TouchInjector;

/**
 * A free-look area: mouse motion drags a touch held from its origin. A drag that would leave the
 * area lifts the touch and starts again at the origin.
 */
public class KeyMapRepository implements LookTarget {
    public final Object lock = new Object();
    public final Point origin;
    public final int radius;
    public final float sensitivity;
    public boolean held;
    private int pointer = -1;
    private float x, y;

    public KeyMapRepository(Point origin, int radius, float sensitivity) {
        this.origin = origin;
        this.radius = radius;
        this.sensitivity = sensitivity;
    }

    public boolean isReady() {
        return radius > 0;
    }

    public Point getOrigin() {
        return origin;
    }

    public void hold() {
        synchronized (lock) {
            if (held) return;
            pointer = TouchInjector.getInstance().touchDown(origin.x, origin.y);
            held = pointer >= 0;
            x = origin.x;
            y = origin.y;
        }
    }

    @Override
    public void moveLook(int dx, int dy) {
        moveNative(Math.round(dx * sensitivity), Math.round(dy * sensitivity));
    }

    // Moves by screen pixels
    public void moveNative(int dx, int dy) {
        synchronized (lock) {
            if (held && Math.hypot(x + dx - origin.x, y + dy - origin.y) > radius) release();
            hold();
            if (!held) return;
            x += dx;
            y += dy;
            TouchInjector.getInstance().touchMove(pointer, x, y);
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (!held) return;
            held = false;
            TouchInjector.getInstance().touchUp(pointer, x, y);
        }
    }
}
