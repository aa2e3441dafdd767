package codec;

import app.event.InputEvent;
import app.event.MouseMoveEvent;

import java.util.LinkedList;

/** Mouse frames of the input pipe: 8-byte records of int32 BE dx, dy. */
public final class MouseCodec {
    private MouseCodec() {}

    public static LinkedList<InputEvent> decode(byte[] payload) {
        if (payload.length % 8 != 0) throw new IllegalArgumentException("mouse record size");
        LinkedList<InputEvent> events = new LinkedList<>();
        for (int i = 0; i < payload.length; i += 8) {
            events.add(new MouseMoveEvent(intAt(payload, i), intAt(payload, i + 4)));
        }
        return events;
    }

    static int intAt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
    }
}
