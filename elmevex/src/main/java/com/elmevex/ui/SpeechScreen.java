/*
 * Builds a speech panel whose widgets share state with the mod: the text field mirrors
 * mod.workbenchText, buttons call mod.speech and mod.settings, and live labels get suppliers
 * instead of fixed text. contents() records the engine it was built for and adds Piper controls
 * only for engine 1. tick() keeps the field in step and rebuilds when that engine changes or the
 * Piper controls ask, but never while a dropdown is open.
 */
package com.elmevex.ui;

import com.elmevex.ElmeVex;
import com.elmevex.config.FastHubOptions;

import su.plo.lib.mod.client.gui.components.TextFieldWidget;
import su.plo.lib.mod.client.gui.screen.GuiScreen;

public final class SpeechScreen extends PanelScreen {
    private final ElmeVex mod = ElmeVex.INSTANCE;
    private TextFieldWidget input;
    private PiperControls piperControls;
    /**
     * Engine value the current widgets were built for; tick compares it with the live setting.
     */
    private int displayedEngine;

    public SpeechScreen(GuiScreen parent) {
        super(parent, "ElmeVex · Speech workspace");
    }

    @Override
    protected void contents() {
        // Captured once so the static label and the Piper section agree; engine 0 reads as Classic
        // eSpeak, any other value as Piper.
        this.displayedEngine = mod.settings.engine.value();
        liveLabel(() -> "Local speech engine: " + (mod.settings.engine.value() == 0 ? "Classic eSpeak" : "Piper"));
        label("Translation and Record & Speak send input to FastHub.net.");
        label(displayedEngine == 1
                ? "Choose your Piper voice and speaker below. Language and shared options are in Addons."
                : "Voice, language and sliders are in the parent Addons page.");
        liveLabel(() -> FastHubOptions.languages().get(mod.settings.language.value()).label() + " → " + FastHubOptions.languages().get(mod.settings.target.value()).label());
        input = field("Text to speak", mod.workbenchText, 4000);
        // Writing each edit back keeps tick's comparison from overwriting what the user types.
        input.setResponder(value -> mod.workbenchText = value);
        liveLabel(() -> mod.speech.status());
        button("Speak", () -> mod.speech.speak(input.getValue(), false));
        button("Silence — stop speech and clear queue", mod.speech::silence);
        button("Record & Speak · 4 seconds", () -> mod.speech.record(4));
        button("Record & Speak · 8 seconds", () -> mod.speech.record(8));
        button("Swap Languages", mod.settings::swap);
        button(mod.settings.engine.value() == 1 ? "Clear Input / reset shared options" : "Clear Input / reset speech options", () -> {
            mod.settings.resetSpeech();
            mod.workbenchText = "I would like to order a Pizza.";
            input.setValue(mod.workbenchText);
        });
        button("Download MP3", () -> mod.speech.download(input.getValue()));
        label("MP3 files are saved in elmevex/exports inside this Minecraft instance.");
        if (displayedEngine == 1) {
            // Reused across rebuilds, so its pending refresh flag survives.
            if (piperControls == null) {
                piperControls = new PiperControls(mod);
            }
            piperControls.append(this);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Picks up changes made elsewhere, such as the reset button's sample text.
        if (input != null && !input.getValue().equals(mod.workbenchText)) {
            input.setValue(mod.workbenchText);
        }
        // Rebuild the panel when the engine changed or the Piper controls asked for it
        if (!hasOpenDropdown() && (displayedEngine != mod.settings.engine.value()
                || (piperControls != null && piperControls.takeRefresh()))) {
            refresh();
        }
    }
}
