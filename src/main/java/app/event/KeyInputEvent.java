package app.event;

/**
 * A key or mouse button. keyCode (also read as usage) is the HID usage for keyboards, where the
 * modifiers 0xE0-0xE7 may come as their signed bytes -32..-25, and 65534 left, 65535 right,
 * 65531 side, 65532 extra for mouse buttons.
 */
public class KeyInputEvent extends InputEvent {
    public enum Source { KEYBOARD, MOUSE }

    // The device names callers use for the sources
    public interface Device {
        Source KEYBOARD = Source.KEYBOARD, MOUSE = Source.MOUSE;
    }

    public final Source source;
    public final int keyCode, usage;
    public final boolean pressed;

    public KeyInputEvent(Source source, int keyCode, boolean pressed) {
        this.source = source;
        this.keyCode = keyCode;
        this.usage = keyCode;
        this.pressed = pressed;
    }

    @Override
    public InputEventType getType() {
        return InputEventType.KeyEvent;
    }
}
