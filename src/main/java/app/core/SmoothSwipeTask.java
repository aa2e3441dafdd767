package app.core;

import android.graphics.Point;

import app.gesture.SwipeTask;
import app.inject.TouchInjector;

public class SmoothSwipeTask extends SwipeTask {
    public boolean cancelled = false;

    public SmoothSwipeTask(Point from, Point to, int pointerId, TouchInjector injector, int duration, int delay) {
        super(from, to, pointerId, injector, duration, delay);
    }

    public SmoothSwipeTask(Point from, Point to, int pointerId, TouchInjector injector, int duration) {
        super(from, to, pointerId, injector, duration, 5);
    }

    // Moves the pointer toward the end point by 20%, 30% and then 50% of the full distance
    @Override
    public void run() {
        float dx = endPoint.x - startPoint.x;
        float dy = endPoint.y - startPoint.y;
        try {
            Thread.sleep(8);
        } catch (InterruptedException e) {
            return;
        }

        currentPoint.x = currentPoint.x;
        currentPoint.y = currentPoint.y;

        injector.touchMove(pointerId, currentPoint.x, currentPoint.y);

        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            return;
        }
        currentPoint.x += dx * 0.2f;
        currentPoint.y += dy * 0.2f;

        injector.touchMove(pointerId, currentPoint.x, currentPoint.y);

        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            return;
        }
        currentPoint.x += dx * 0.3f;
        currentPoint.y += dy * 0.3f;
        injector.touchMove(pointerId, currentPoint.x, currentPoint.y);

        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            return;
        }
        currentPoint.x += dx * 0.5f;
        currentPoint.y += dy * 0.5f;
        injector.touchMove(pointerId, currentPoint.x, currentPoint.y);
    }
}
