package app.target;

import android.graphics.Point;

import app.inject.TouchInjector;

/** The movement joystick: a touch held at its centre and pushed toward the direction. */
public class JoystickTarget implements ActiveTarget {
    public final Point center;
    public final int radius;
    private int pointer = -1;
    private float keysX, keysY;

    public JoystickTarget(Point center, int radius) {
        this.center = center;
        this.radius = radius;
    }

    // A unit vector with y pointing up; (0, 0) lifts the touch
    public synchronized void setDirection(float x, float y) {
        TouchInjector injector = TouchInjector.getInstance();
        if (x == 0 && y == 0) {
            if (pointer >= 0) injector.touchUp(pointer, center.x, center.y);
            pointer = -1;
            return;
        }
        if (pointer < 0) pointer = injector.touchDown(center.x, center.y);
        injector.touchMove(pointer, center.x + x * radius, center.y - y * radius);
    }

    // A direction key pressed (down) or released: the held keys add up to the direction
    public synchronized void pushKey(float x, float y, boolean down) {
        keysX += down ? x : -x;
        keysY += down ? y : -y;
        float length = (float) Math.hypot(keysX, keysY);
        setDirection(length == 0 ? 0 : keysX / length, length == 0 ? 0 : keysY / length);
    }

    @Override
    public synchronized void release() {
        keysX = keysY = 0;
        setDirection(0, 0);
    }
}
