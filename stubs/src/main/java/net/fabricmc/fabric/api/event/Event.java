/*
 * Plain stand-in for Fabric API's Event: keeps the registered listeners in an array and rebuilds
 * the invoker from that array on every registration.
 */
package net.fabricmc.fabric.api.event;

import java.util.Arrays;
import java.util.function.Function;

public final class Event<T> {
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    Event(T[] empty, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory; this.listeners = empty;
        this.invoker = invokerFactory.apply(empty);
    }

    public synchronized void register(T listener) {
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners);
    }

    public T invoker() { return invoker; }
}
