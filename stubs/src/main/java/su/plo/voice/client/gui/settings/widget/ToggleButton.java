/*
 * Plain stand-in for Plasmo Voice's toggle button: shows ON or OFF for its entry; onPress flips it.
 */
package su.plo.voice.client.gui.settings.widget;

import net.minecraft.network.chat.Component;

import su.plo.config.entry.ConfigEntry;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.gui.widget.UpdatableWidget;

public class ToggleButton extends GuiAbstractWidget implements UpdatableWidget {
    private final ConfigEntry<Boolean> entry;

    public ToggleButton(ConfigEntry<Boolean> entry, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.entry = entry;
        updateValue();
    }

    public void onPress() {
        entry.set(!entry.value());
        updateValue();
    }

    @Override public void updateValue() { setMessage(Component.literal(entry.value() ? "ON" : "OFF")); }
}
