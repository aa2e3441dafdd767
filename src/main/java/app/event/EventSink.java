package app.event;

import touch.EventListListener;

/** A listener that takes keys for itself, as the layout editor does when a key is being bound. */
public interface EventSink extends EventListListener {
}
