/*
 * Plain stand-in for Plasmo Voice's settings tab, headless: a scrolling list of rows. OptionEntry
 * is a row with a caption, a widget, a reset button for its config entry and a tooltip line.
 */
package su.plo.voice.client.gui.settings.tab;

import java.awt.Color;
import java.util.List;

import net.minecraft.network.chat.Component;

import su.plo.config.entry.ConfigEntry;
import su.plo.lib.mod.client.gui.components.AbstractScrollbar;
import su.plo.lib.mod.client.gui.components.Button;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.gui.widget.GuiWidgetListener;
import su.plo.lib.mod.client.gui.widget.UpdatableWidget;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;

public class TabWidget extends AbstractScrollbar<VoiceSettingsScreen> {
    public TabWidget(VoiceSettingsScreen parent) { super(parent, 320); }
    public void init() { clearEntries(); }
    public void tick() {}

    public static class OptionEntry<W extends GuiAbstractWidget> extends AbstractScrollbar.Entry {
        private final Component text, tooltip;
        private final W widget;
        private final Button reset;

        public OptionEntry(TabWidget tab, Component text, W widget, ConfigEntry<?> entry, Component tooltip) {
            super(tab, 24);
            this.text = text; this.widget = widget; this.tooltip = tooltip;
            this.reset = new Button(0, 0, 46, 20, Component.literal("Reset"), button -> {
                entry.reset();
                if (widget instanceof UpdatableWidget updatable) updatable.updateValue();
            }, Button.NO_TOOLTIP);
        }

        @Override public List<? extends GuiWidgetListener> widgets() { return List.of(widget, reset); }

        @Override
        public void updatePosition(GuiRenderContext context, int index, int x, int y, int width,
                                   int mouseX, int mouseY, boolean hovered, float delta) {
            widget.setX(x + width - 160);
            widget.setY(y);
            reset.setX(x + width - 48);
            reset.setY(y);
        }

        @Override
        public void render(GuiRenderContext context, int index, int x, int y, int width,
                           int mouseX, int mouseY, boolean hovered, float delta) {
            GuiRenderContext parts = new GuiRenderContext();
            widget.render(parts, mouseX, mouseY, delta);
            reset.render(parts, mouseX, mouseY, delta);
            context.drawStringMultiLine(Component.literal(text.getString() + ": " + String.join(" ", parts.lines())),
                    x, y, Color.WHITE, width);
            if (tooltip != null) context.drawStringMultiLine(Component.literal("  " + tooltip.getString()), x, y + 12, Color.GRAY, width);
        }
    }
}
