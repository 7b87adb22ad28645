/*
 * Plain stand-in for Plasmo Voice's dropdown, headless: renders as "value ▼" and, while open, the
 * numbered choices; select(index) shows the choice, closes and reports the index.
 */
package su.plo.voice.client.gui.settings.widget;

import java.awt.Color;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

/**
 * The tooltip argument is never stored or read. Only setOpen and select change the open state.
 * select shows the chosen element, closes, then passes its index to onSelect.
 */
public class DropDownWidget extends GuiAbstractWidget {
    private final List<Component> elements;
    private final Consumer<Integer> onSelect;
    private boolean open;

    public DropDownWidget(GuiScreen parent, int x, int y, int width, int height, Component value,
                          List<Component> elements, boolean tooltip, Consumer<Integer> onSelect) {
        super(x, y, width, height);
        setMessage(value);
        this.elements = elements; this.onSelect = onSelect;
    }

    public boolean isOpen() { return open; }
    public void setOpen(boolean open) { this.open = open; }

    public void select(int index) {
        setMessage(elements.get(index));
        open = false;
        onSelect.accept(index);
    }

    @Override
    public void render(GuiRenderContext context, int mouseX, int mouseY, float delta) {
        context.drawStringMultiLine(Component.literal(getMessage().getString() + " ▼"), getX(), getY(), Color.WHITE, getWidth());
        if (!open) return;
        for (int i = 0; i < elements.size(); i++) {
            context.drawStringMultiLine(Component.literal("  " + i + ": " + elements.get(i).getString()), getX(), getY(), Color.WHITE, getWidth());
        }
    }
}
