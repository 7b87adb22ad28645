/*
 * Plain stand-in for Plasmo Voice's slider, headless: a position from 0 to 1 that the host sets
 * with setValue; renders as "< message >".
 */
package su.plo.lib.mod.client.gui.components;

import java.awt.Color;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public abstract class AbstractSlider extends GuiAbstractWidget {
    protected double value;
    public AbstractSlider(int x, int y, int width, int height) { super(x, y, width, height); }
    protected abstract void applyValue();
    protected abstract void updateMessage();

    public void setValue(double position) {
        value = Math.max(0, Math.min(1, position));
        applyValue();
        updateMessage();
    }

    @Override
    public void render(GuiRenderContext context, int mouseX, int mouseY, float delta) {
        context.drawStringMultiLine(Component.literal("< " + getMessage().getString() + " >"), getX(), getY(), Color.WHITE, getWidth());
    }
}
