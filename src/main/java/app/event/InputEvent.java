package app.event;

public abstract class InputEvent {
    public abstract InputEventType getType();
}
