/*
 * Plain stand-in for Plasmo Voice's settings screen, headless: only the Addons tab, built by the
 * factory the host passes (the host's factory stands in for mixin weaving) and shown as the one
 * widget.
 */
package su.plo.voice.client.gui.settings;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.voice.client.gui.settings.tab.TabWidget;

public class VoiceSettingsScreen extends GuiScreen {
    private final Function<VoiceSettingsScreen, TabWidget> addonsTab;
    private TabWidget tab;

    public VoiceSettingsScreen(Function<VoiceSettingsScreen, TabWidget> addonsTab) {
        super(Component.literal("Plasmo Voice settings"));
        this.addonsTab = addonsTab;
    }

    @Override
    public void init() {
        clearWidgets();
        tab = addonsTab.apply(this);
        tab.init();
        addWidget(tab);
    }

    @Override public void tick() { if (tab != null) tab.tick(); }
}
