/*
 * Plain stand-in for Plasmo Voice's GUI button, headless: renders as "[message]"; the host
 * presses it with onPress.
 */
package su.plo.lib.mod.client.gui.components;

import java.awt.Color;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public class Button extends GuiAbstractWidget {
    public static final TooltipAction NO_TOOLTIP = new TooltipAction() {};
    private final PressAction pressAction;

    /**
     * The tooltip action is ignored in this stub, while Plasmo Voice's button shows that tooltip
     * when hovered.
     */
    public Button(int x, int y, int width, int height, Component message, PressAction pressAction, TooltipAction tooltipAction) {
        super(x, y, width, height);
        setMessage(message);
        this.pressAction = pressAction;
    }

    public void onPress() { pressAction.onPress(this); }

    @Override
    public void render(GuiRenderContext context, int mouseX, int mouseY, float delta) {
        context.drawStringMultiLine(Component.literal("[" + getMessage().getString() + "]"), getX(), getY(), Color.WHITE, getWidth());
    }

    public interface PressAction {
        void onPress(Button button);
    }

    public interface TooltipAction {
    }
}
