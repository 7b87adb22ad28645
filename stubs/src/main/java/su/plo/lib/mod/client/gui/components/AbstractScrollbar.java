/*
 * Plain stand-in for Plasmo Voice's scrolling list, headless: a parent screen, a width and rows.
 * Each row renders through updatePosition + render and lists its widgets for the host to use.
 */
package su.plo.lib.mod.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.lib.mod.client.gui.widget.GuiWidgetListener;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public abstract class AbstractScrollbar<P extends GuiScreen> implements GuiWidgetListener {
    private final P parent;
    private final int width;
    private final List<Entry> entries = new ArrayList<>();

    public AbstractScrollbar(P parent, int width) {
        this.parent = parent; this.width = width;
    }

    public P getParent() { return parent; }
    public int getContainerWidth() { return width; }
    public void addEntry(Entry entry) { entries.add(entry); }
    public void clearEntries() { entries.clear(); }
    public List<Entry> children() { return Collections.unmodifiableList(entries); }

    public abstract static class Entry {
        private int height;
        public Entry(AbstractScrollbar<?> list, int height) { this.height = height; }
        public int getHeight() { return height; }
        public void setHeight(int height) { this.height = height; }
        public List<? extends GuiWidgetListener> widgets() { return List.of(); }

        public void updatePosition(GuiRenderContext context, int index, int x, int y, int width,
                                   int mouseX, int mouseY, boolean hovered, float delta) {
        }

        public abstract void render(GuiRenderContext context, int index, int x, int y, int width,
                                    int mouseX, int mouseY, boolean hovered, float delta);
    }
}
