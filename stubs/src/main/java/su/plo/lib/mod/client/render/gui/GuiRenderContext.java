/*
 * Plain stand-in for Plasmo Voice's GUI render context, headless: drawn text becomes lines that
 * the host reads.
 */
package su.plo.lib.mod.client.render.gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiRenderContext {
    private final List<String> lines = new ArrayList<>();

    public void drawStringMultiLine(Component text, int x, int y, Color color, int width) {
        lines.add(text.getString());
    }

    public List<String> lines() { return lines; }
}
