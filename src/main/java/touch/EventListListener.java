package touch;

import app.event.InputEvent;

import java.util.LinkedList;

public interface EventListListener {
    // True when the events are consumed and go no further
    boolean handleEvents(LinkedList<InputEvent> events);
}
