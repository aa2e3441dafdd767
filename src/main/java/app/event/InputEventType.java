package app.event;

public enum InputEventType {
    TouchEvent, KeyEvent, WheelEvent, MouseMoveEvent
}
