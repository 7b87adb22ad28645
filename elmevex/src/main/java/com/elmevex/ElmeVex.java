/*
 * Turns outgoing chat messages and commands into speech and decides whether the original text is
 * still sent. Setup runs in two stages: the client initializer records the singleton, prepares the
 * voices folder, hands this object to the Plasmo Voice addon loader and registers the chat,
 * command and disconnect hooks, while onAddonInitialize builds the settings, stores and
 * SpeechService from the injected voice client. Every hook checks that speech is non-null first,
 * so the hooks do nothing until that second stage succeeds and keep doing nothing if rule loading
 * fails.
 */
package com.elmevex;

import com.elmevex.config.CommandRules;
import com.elmevex.config.PiperStore;
import com.elmevex.config.PiperVoiceLibrary;
import com.elmevex.config.RuleStore;
import com.elmevex.config.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.AddonLoaderScope;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureEvent;
import su.plo.voice.api.event.EventSubscribe;

@Addon(
        id = "elmevex",
        name = "ElmeVex",
        version = "0.1.9",
        authors = "ExampleAuthor",
        scope = AddonLoaderScope.CLIENT
)
public final class ElmeVex
        implements ClientModInitializer, AddonInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("ElmeVex");
    /**
     * Set in onInitializeClient; null before that, which ownsVoice checks.
     */
    public static ElmeVex INSTANCE;

    @InjectPlasmoVoice
    private PlasmoVoiceClient voice;
    public Settings settings;
    public RuleStore rules;
    public PiperStore piper;
    public PiperVoiceLibrary voices;
    public SpeechService speech;
    public Path gameDirectory;
    /**
     * Spoken when the source language changes and used as the text of recorded requests; a
     * finished recording replaces it with the recognized text.
     */
    public String workbenchText = "Welcome to Fast Hub. Record, Translate and Speak. I would like to order a Pizza.";

    @Override
    public void onInitializeClient() {
        INSTANCE = this;
        gameDirectory = FabricLoader.getInstance().getGameDir();
        voices = new PiperVoiceLibrary(gameDirectory.resolve("elmevex/voices"));
        // A missing voice folder is only logged, so startup continues.
        try { voices.prepareDirectory(); } catch (IOException exception) { LOGGER.warn("Cannot create Piper voice folder: {}", exception.getMessage()); }
        PlasmoVoiceClient.getAddonsLoader().load(this);

        ClientSendMessageEvents.ALLOW_CHAT.register(message -> allow(message, false));
        // The command event gives the text without its slash, so the slash is added back before
        // the rules see it.
        ClientSendMessageEvents.ALLOW_COMMAND.register(command -> allow("/" + command, true));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            if (speech != null) speech.silence();
        });
    }

    @Override
    public void onAddonInitialize() {
        settings = new Settings(voice, this);
        piper = new PiperStore(FabricLoader.getInstance().getConfigDir().resolve("elmevex/piper.json"));
        // A Piper config error is not fatal here; selectedEngine raises it again only when Piper
        // is chosen.
        if (piper.loadError() != null) LOGGER.warn(piper.loadError());
        try {
            rules = new RuleStore(
                    FabricLoader.getInstance().getConfigDir().resolve("elmevex/commands.json"));
        } catch (Exception exception) {
            LOGGER.error("Cannot load ElmeVex command rules; chat-to-speech disabled", exception);
            // Returning here leaves speech null, so allow, capture and the disconnect hook all
            // fall through.
            settings.enabled.set(false);
            return;
        }

        speech = new SpeechService(this, voice);
        settings.sourceLanguageChanged = () -> speech.speak(workbenchText, false);
        // Registers capture so microphone frames reach the recorder.
        voice.getEventBus().register(this, this);
        settings.enabled.addChangeListener(enabled -> { if (!enabled) speech.silence(); });
        LOGGER.info("ElmeVex initialized with bundled classic eSpeak and Piper");
    }

    // Returns whether the original chat message or command should still be sent.
    private boolean allow(String input, boolean command) {
        // Returning true sends the message unchanged; this is also the result whenever nothing is
        // spoken.
        if (speech == null || !settings.enabled.value()) return true;
        Optional<CommandRules.Match> matched = CommandRules.match(
                input,
                settings.ignoreCommands.value(),
                rules.whitelist(),
                rules.blacklist()
        );
        if (matched.isEmpty()) return true;

        CommandRules.Match match = matched.get();
        // If the speech could not be queued, the original message is still sent so nothing is
        // lost.
        if (!speech.speak(match.speech(), false)) return true;
        // With voiceOnly off the message is always sent. With it on, plain chat is withheld, and a
        // command is sent only when its rule does not suppress it: voiceOnly true, command true
        // and suppressCommand false give true.
        return !settings.voiceOnly.value() || (command && !match.suppressCommand());
    }

    @EventSubscribe
    public void capture(AudioCaptureEvent event) {
        if (speech != null) speech.recorder.capture(event);
    }

    public static boolean ownsVoice(UUID activation) {
        // False before initialization or when the activation is not one this mod's output owns.
        return INSTANCE != null && INSTANCE.speech != null && INSTANCE.speech.output.owns(activation);
    }

    public void notice(String message) {
        // Runs on the client thread and drops the message when no player exists.
        Minecraft.getInstance().execute(() -> { if (Minecraft.getInstance().player != null) Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(Component.literal("[ElmeVex] " + message)); });
    }

    @Override
    public void onAddonShutdown() {
        if (speech != null) speech.close();
        if (voices != null) voices.close();
    }
}
