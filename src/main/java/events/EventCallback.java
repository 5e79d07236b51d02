package events;

/**
 * Receives the events of a V8EventSource: the event's name and its arguments.
 */
public interface EventCallback {
    void onEvent(String name, Object[] args);
}
