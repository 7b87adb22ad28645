/*
 * Plain stand-in for Plasmo Voice's config entry: a value with a default and change listeners,
 * which run only when set really changes the value.
 */
package su.plo.config.entry;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ConfigEntry<E> {
    private final E defaultValue;
    private volatile E value;
    private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();

    public ConfigEntry(E defaultValue) {
        this.defaultValue = defaultValue; this.value = defaultValue;
    }

    public E value() { return value; }

    public void set(E value) {
        E old = this.value;
        this.value = value;
        if (!Objects.equals(old, value)) listeners.forEach(listener -> listener.accept(value));
    }

    public void reset() { set(defaultValue); }
    public void addChangeListener(Consumer<E> listener) { listeners.add(listener); }
}
