package app.event;

/** One wheel step: +1 up, -1 down. */
public class WheelEvent extends InputEvent {
    public final int delta;

    public WheelEvent(int delta) {
        this.delta = delta;
    }

    @Override
    public InputEventType getType() {
        return InputEventType.WheelEvent;
    }
}
