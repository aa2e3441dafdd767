package app.event;

public class TouchEvent extends InputEvent {
    // The ordinal order is the action code of GestureSink's float records
    public enum TouchAction { down, move, up }

    public final TouchAction action;
    public final int pointerIndex;
    public final float x, y;

    public TouchEvent(TouchAction action, int pointerIndex, float x, float y) {
        this.action = action;
        this.pointerIndex = pointerIndex;
        this.x = x;
        this.y = y;
    }

    @Override
    public InputEventType getType() {
        return InputEventType.TouchEvent;
    }
}
