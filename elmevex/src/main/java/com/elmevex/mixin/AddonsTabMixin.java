/*
 * Mixin on Plasmo Voice's Addons settings tab: after the tab builds its rows it adds the ElmeVex
 * rows; TabWidgetMixin lets the settings rebuild it after each tick. Nothing is added until the
 * addon has built its settings.
 */
package com.elmevex.mixin;

import com.elmevex.ElmeVex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import su.plo.voice.client.gui.settings.tab.AddonsTabWidget;
import su.plo.voice.client.gui.settings.tab.TabWidget;

@Mixin(AddonsTabWidget.class)
public abstract class AddonsTabMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void elmevex$addRows(CallbackInfo info) {
        TabWidget tab = (TabWidget) (Object) this;
        if (ElmeVex.INSTANCE != null && ElmeVex.INSTANCE.settings != null)
            ElmeVex.INSTANCE.settings.addRows(tab, tab.getParent());
    }
}
