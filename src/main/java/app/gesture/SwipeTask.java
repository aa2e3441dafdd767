package app.gesture;

import android.graphics.Point;
import android.graphics.PointF;

import app.inject.TouchInjector;

/** Moves a pointer that is already down from one point to another, one step every delay ms. */
public class SwipeTask implements Runnable {
    public final Point startPoint, endPoint;
    public final PointF currentPoint;
    public final int pointerId;
    public final TouchInjector injector;
    public final int duration, delay;

    public SwipeTask(Point from, Point to, int pointerId, TouchInjector injector, int duration, int delay) {
        startPoint = from;
        endPoint = to;
        currentPoint = new PointF(from.x, from.y);
        this.pointerId = pointerId;
        this.injector = injector;
        this.duration = duration;
        this.delay = delay;
    }

    @Override
    public void run() {
        int steps = Math.max(1, duration / Math.max(1, delay));
        for (int i = 1; i <= steps; i++) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            currentPoint.set(startPoint.x + (endPoint.x - startPoint.x) * i / (float) steps,
                    startPoint.y + (endPoint.y - startPoint.y) * i / (float) steps);
            injector.touchMove(pointerId, currentPoint.x, currentPoint.y);
        }
    }
}
