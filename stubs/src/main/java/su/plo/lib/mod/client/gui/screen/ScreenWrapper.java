/*
 * Plain stand-in for Plasmo Voice's screen opener: keeps the current screen and inits it on open.
 */
package su.plo.lib.mod.client.gui.screen;

import java.util.Optional;

public final class ScreenWrapper {
    private static volatile GuiScreen current;
    private ScreenWrapper() {}

    public static void openScreen(GuiScreen screen) {
        current = screen;
        if (screen != null) screen.init();
    }

    public static Optional<GuiScreen> getCurrentScreen() { return Optional.ofNullable(current); }
}
