/*
 * Plain stand-in for Plasmo Voice's integer slider: the position maps onto the entry's [min, max]
 * (rounded) and the slider shows "value + suffix"; updateValue moves the position to the entry.
 */
package su.plo.voice.client.gui.settings.widget;

import net.minecraft.network.chat.Component;

import su.plo.config.entry.IntConfigEntry;
import su.plo.lib.mod.client.gui.components.AbstractSlider;
import su.plo.lib.mod.client.gui.widget.UpdatableWidget;

public class IntSliderWidget extends AbstractSlider implements UpdatableWidget {
    private final IntConfigEntry entry;
    private final String suffix;

    public IntSliderWidget(IntConfigEntry entry, String suffix, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.entry = entry; this.suffix = suffix;
        updateValue();
    }

    @Override
    protected void applyValue() {
        entry.set((int) Math.round(entry.getMin() + value * (entry.getMax() - entry.getMin())));
    }

    @Override protected void updateMessage() { setMessage(Component.literal(entry.value() + suffix)); }

    @Override
    public void updateValue() {
        int range = entry.getMax() - entry.getMin();
        value = range == 0 ? 0 : (entry.value() - entry.getMin()) / (double) range;
        updateMessage();
    }
}
