package codec;

import app.event.InputEvent;
import app.event.KeyInputEvent;

import java.util.LinkedList;

/** Key frames of the input pipe: 6-byte records of source (0 keyboard, 1 mouse), int32 BE usage, pressed. */
public final class KeymapRepository {
    private KeymapRepository() {}

    public static LinkedList<InputEvent> decode(byte[] payload) {
        if (payload.length % 6 != 0) throw new IllegalArgumentException("key record size");
        LinkedList<InputEvent> events = new LinkedList<>();
        for (int i = 0; i < payload.length; i += 6) {
            KeyInputEvent.Source source = payload[i] == 0 ? KeyInputEvent.Source.KEYBOARD
                    : payload[i] == 1 ? KeyInputEvent.Source.MOUSE : null;
            if (source == null || (payload[i + 5] & 0xFE) != 0) throw new IllegalArgumentException("key record");
            events.add(new KeyInputEvent(source, MouseCodec.intAt(payload, i + 1), payload[i + 5] == 1));
        }
        return events;
    }
}
