package codec;

import app.event.WheelEvent;
import app.event.InputEvent;

import java.util.LinkedList;

/** Wheel frames of the input pipe: 4-byte records of int32 BE steps, +1 up, -1 down. */
public final class WheelCodec {
    private WheelCodec() {}

    public static LinkedList<InputEvent> decode(byte[] payload) {
        if (payload.length % 4 != 0) throw new IllegalArgumentException("wheel record size");
        LinkedList<InputEvent> events = new LinkedList<>();
        for (int i = 0; i < payload.length; i += 4) {
            int steps = MouseCodec.intAt(payload, i);
            if (steps != 0) events.add(new WheelEvent(steps));
        }
        return events;
    }
}
