/*
 * Plain stand-in for Plasmo Voice's Addons settings tab: init adds an "Addons" heading row, and
 * addons (through the mod's mixin, woven by the host's stand-in) add their rows after it.
 */
package su.plo.voice.client.gui.settings.tab;

import java.awt.Color;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.render.gui.GuiRenderContext;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;

public class AddonsTabWidget extends TabWidget {
    public AddonsTabWidget(VoiceSettingsScreen parent) { super(parent); }

    @Override
    public void init() {
        super.init();
        addEntry(new Entry(this, 20) {
            @Override
            public void render(GuiRenderContext context, int index, int x, int y, int width,
                               int mouseX, int mouseY, boolean hovered, float delta) {
                context.drawStringMultiLine(Component.literal("Addons"), x, y, Color.WHITE, width);
            }
        });
    }
}
