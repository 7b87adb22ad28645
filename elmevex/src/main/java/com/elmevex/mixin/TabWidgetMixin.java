/*
 * Mixin on Plasmo Voice's settings tabs, where tick is declared: after each tick of the Addons tab
 * it lets the settings rebuild the tab when the Piper controls ask. It does nothing until the addon
 * has built its settings.
 */
package com.elmevex.mixin;

import com.elmevex.ElmeVex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.plo.voice.client.gui.settings.tab.AddonsTabWidget;
import su.plo.voice.client.gui.settings.tab.TabWidget;

@Mixin(TabWidget.class)
public abstract class TabWidgetMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void elmevex$tickRows(CallbackInfo info) {
        if ((Object) this instanceof AddonsTabWidget && ElmeVex.INSTANCE != null && ElmeVex.INSTANCE.settings != null)
            ElmeVex.INSTANCE.settings.tickRows((TabWidget) (Object) this);
    }
}
