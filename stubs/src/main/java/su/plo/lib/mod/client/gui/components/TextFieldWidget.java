/*
 * Plain stand-in for Plasmo Voice's text field, headless: renders as "message: value"; setValue
 * cuts to the maximum length and tells the responder when the value changes.
 */
package su.plo.lib.mod.client.gui.components;

import java.awt.Color;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public class TextFieldWidget extends GuiAbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public TextFieldWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        setMessage(message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String value) {
        String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
        if (next.equals(this.value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }

    public String getValue() { return value; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    public void render(GuiRenderContext context, int mouseX, int mouseY, float delta) {
        context.drawStringMultiLine(Component.literal(getMessage().getString() + ": " + value), getX(), getY(), Color.WHITE, getWidth());
    }
}
