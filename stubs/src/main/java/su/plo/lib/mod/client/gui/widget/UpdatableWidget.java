/*
 * Plain stand-in for Plasmo Voice's widgets that reload their shown value from their config entry.
 */
package su.plo.lib.mod.client.gui.widget;

public interface UpdatableWidget {
    void updateValue();
}
