package app.binding;

import android.graphics.Point;

import app.inject.TouchInjector;

/** Holds a touch on a button for as long as the key is down. */
public class TapBinding extends Binding {
    public final Point position;
    private int pointer = -1;

    public TapBinding(Point position) {
        this.position = position;
    }

    @Override
    protected void onKey(boolean pressed) {
        TouchInjector injector = TouchInjector.getInstance();
        if (pressed) {
            pointer = injector.touchDown(position.x, position.y);
        } else {
            injector.touchUp(pointer, position.x, position.y);
            pointer = -1;
        }
    }
}
