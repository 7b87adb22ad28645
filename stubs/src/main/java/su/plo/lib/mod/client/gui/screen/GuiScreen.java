/*
 * Plain stand-in for Plasmo Voice's GUI screen, headless: a title and its widgets; init and tick
 * do nothing here.
 */
package su.plo.lib.mod.client.gui.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.widget.GuiWidgetListener;

public class GuiScreen {
    private final Component title;
    private final List<GuiWidgetListener> widgets = new ArrayList<>();
    public GuiScreen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
    public void init() {}
    public void tick() {}

    protected <T extends GuiWidgetListener> T addWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void clearWidgets() { widgets.clear(); }
    public List<GuiWidgetListener> widgets() { return Collections.unmodifiableList(widgets); }
}
