package app.binding;

/** What one key does. A repeated press or a release without a press does nothing. */
public abstract class Binding {
    private boolean down;

    public final void set(boolean pressed) {
        if (pressed == down) return;
        down = pressed;
        onKey(pressed);
    }

    protected abstract void onKey(boolean pressed);
}
