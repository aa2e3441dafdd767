package app.event;

/** Relative mouse motion in screen pixels, y growing downward. */
public class MouseMoveEvent extends InputEvent {
    public final int dx, dy;

    public MouseMoveEvent(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    public InputEventType getType() {
        return InputEventType.MouseMoveEvent;
    }
}
