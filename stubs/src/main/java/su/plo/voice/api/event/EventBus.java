/*
 * Plain stand-in for Plasmo Voice's event bus: fire calls every registered @EventSubscribe method whose one parameter accepts the event.
 */
package su.plo.voice.api.event;

public interface EventBus {
    void register(Object addon, Object listener);
    <E> E fire(E event);
}
