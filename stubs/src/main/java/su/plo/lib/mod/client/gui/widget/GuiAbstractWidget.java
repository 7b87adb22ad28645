/*
 * Plain stand-in for Plasmo Voice's base GUI widget, headless: a position, a size and a message,
 * rendered as one text line (subclasses decorate it).
 */
package su.plo.lib.mod.client.gui.widget;

import java.awt.Color;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public abstract class GuiAbstractWidget implements GuiWidgetListener {
    private int x, y, width, height;
    private Component message = Component.literal("");

    public GuiAbstractWidget(int x, int y, int width, int height) {
        this.x = x; this.y = y; this.width = width; this.height = height;
    }

    public int getX() { return x; }
    public void setX(int x) { this.x = x; }
    public int getY() { return y; }
    public void setY(int y) { this.y = y; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }

    public void render(GuiRenderContext context, int mouseX, int mouseY, float delta) {
        context.drawStringMultiLine(getMessage(), x, y, Color.WHITE, width);
    }
}
