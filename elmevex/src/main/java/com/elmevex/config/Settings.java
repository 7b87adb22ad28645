/*
 * The mod's options as Plasmo Voice config entries, kept in config/elmevex/settings.json (the
 * languages by code) and written again after every change. A missing or broken file leaves the
 * defaults. The listeners are added after loading, so loading neither saves nor runs
 * sourceLanguageChanged. addRows draws the options into Plasmo Voice's Addons tab (a mixin calls
 * it after the tab's own init), with the Piper controls when Piper is the engine.
 */
package com.elmevex.config;

import com.elmevex.ElmeVex;
import com.elmevex.ui.PiperControls;
import com.elmevex.ui.RulesScreen;
import com.elmevex.ui.ScrollEntries;
import com.elmevex.ui.SpeechScreen;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;

import su.plo.config.entry.ConfigEntry;
import su.plo.config.entry.IntConfigEntry;
import su.plo.lib.mod.client.gui.components.Button;
import su.plo.lib.mod.client.gui.screen.ScreenWrapper;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;
import su.plo.voice.client.gui.settings.tab.TabWidget;
import su.plo.voice.client.gui.settings.widget.DropDownWidget;
import su.plo.voice.client.gui.settings.widget.IntSliderWidget;
import su.plo.voice.client.gui.settings.widget.ToggleButton;

public final class Settings {
    private static final int ENGLISH = 0;
    private static final int LAST_LANGUAGE = FastHubOptions.languages().size() - 1;

    public final ConfigEntry<Boolean> enabled = new ConfigEntry<>(true);
    public final ConfigEntry<Boolean> voiceOnly = new ConfigEntry<>(false);
    public final ConfigEntry<Boolean> ignoreCommands = new ConfigEntry<>(true);
    public final ConfigEntry<Boolean> hearSelf = new ConfigEntry<>(false);
    /**
     * 0 is classic eSpeak, 1 is Piper.
     */
    public final IntConfigEntry engine = new IntConfigEntry(0, 0, 1);
    /**
     * Indexes into FastHubOptions.languages().
     */
    public final IntConfigEntry language = new IntConfigEntry(ENGLISH, 0, LAST_LANGUAGE);
    public final IntConfigEntry target = new IntConfigEntry(ENGLISH, 0, LAST_LANGUAGE);
    public final IntConfigEntry repeat = new IntConfigEntry(0, 0, 5);
    /**
     * The classic voice: espeak words per minute and pitch.
     */
    public final IntConfigEntry speed = new IntConfigEntry(175, 80, 450);
    public final IntConfigEntry pitch = new IntConfigEntry(50, 0, 99);
    public Runnable sourceLanguageChanged;

    private final ElmeVex mod;
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("elmevex/settings.json");
    /**
     * Kept across tab rebuilds so its scan results and pending refresh survive; made on first use.
     */
    private PiperControls piperControls;

    public Settings(PlasmoVoiceClient voice, ElmeVex mod) {
        this.mod = mod;
        load();
        for (ConfigEntry<?> entry : List.of(enabled, voiceOnly, ignoreCommands, hearSelf, engine, language, target, repeat, speed, pitch))
            entry.addChangeListener(value -> save());
        language.addChangeListener(value -> {
            if (sourceLanguageChanged != null) sourceLanguageChanged.run();
        });
    }

    public static Component text(String value) {
        return Component.literal(value);
    }

    public FastHubOptions.SpeechSettings snapshot() {
        return new FastHubOptions.SpeechSettings(FastHubOptions.languages().get(language.value()).code(),
                FastHubOptions.languages().get(target.value()).code(), repeat.value(), speed.value(), pitch.value());
    }

    public void swap() {
        int source = language.value();
        language.set(target.value());
        target.set(source);
    }

    /**
     * Languages and repeat always; the classic voice options only while classic eSpeak is chosen,
     * which is why the workspace calls this "reset shared options" under Piper.
     */
    public void resetSpeech() {
        language.reset();
        target.reset();
        repeat.reset();
        if (engine.value() == 0) {
            speed.reset();
            pitch.reset();
        }
    }

    // Sorted, so the file keeps one key order.
    private Map<String, ConfigEntry<Boolean>> toggles() {
        return new TreeMap<>(Map.of("enabled", enabled, "voiceOnly", voiceOnly, "ignoreCommands", ignoreCommands, "hearSelf", hearSelf));
    }

    private Map<String, IntConfigEntry> numbers() {
        return new TreeMap<>(Map.of("engine", engine, "repeat", repeat, "speed", speed, "pitch", pitch));
    }

    private void load() {
        if (!Files.exists(file)) return;
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            toggles().forEach((key, entry) -> { if (json.has(key)) entry.set(json.get(key).getAsBoolean()); });
            numbers().forEach((key, entry) -> { if (json.has(key)) entry.set(json.get(key).getAsInt()); });
            // An unknown code keeps the default language.
            for (int i = 0; i <= LAST_LANGUAGE; i++) {
                String code = FastHubOptions.languages().get(i).code();
                if (json.has("language") && json.get("language").getAsString().equals(code)) language.set(i);
                if (json.has("target") && json.get("target").getAsString().equals(code)) target.set(i);
            }
        } catch (Exception exception) {
            ElmeVex.LOGGER.warn("Cannot read {}; using default ElmeVex settings: {}", file, exception.getMessage());
            toggles().values().forEach(ConfigEntry::reset);
            numbers().values().forEach(ConfigEntry::reset);
            language.reset();
            target.reset();
        }
    }

    private void save() {
        JsonObject json = new JsonObject();
        toggles().forEach((key, entry) -> json.addProperty(key, entry.value()));
        numbers().forEach((key, entry) -> json.addProperty(key, entry.value()));
        json.addProperty("language", FastHubOptions.languages().get(language.value()).code());
        json.addProperty("target", FastHubOptions.languages().get(target.value()).code());
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
        } catch (Exception exception) {
            ElmeVex.LOGGER.warn("Cannot save {}: {}", file, exception.getMessage());
        }
    }

    /**
     * The Addons tab rows. Changing the engine rebuilds the tab, which adds or removes the speed
     * and pitch sliders (classic eSpeak only) and the Piper controls.
     */
    public void addRows(TabWidget tab, VoiceSettingsScreen parent) {
        tab.addEntry(ScrollEntries.label(tab, () -> "ElmeVex · speak what you type into proximity voice"));
        toggle(tab, "Enabled", "Speak chat lines and whitelisted commands.", enabled);
        toggle(tab, "Voice only", "Keep spoken chat out of the text chat.", voiceOnly);
        toggle(tab, "Ignore commands", "Speak only whitelisted commands.", ignoreCommands);
        toggle(tab, "Hear yourself", "Play your own speech back to you.", hearSelf);
        dropdown(tab, parent, "Local speech engine", List.of("Classic eSpeak", "Piper"), engine, tab::init);
        List<String> languages = FastHubOptions.languages().stream().map(FastHubOptions.Language::label).toList();
        dropdown(tab, parent, "Speak in", languages, language, () -> {});
        dropdown(tab, parent, "Translate to (through FastHub.net)", languages, target, () -> {});
        slider(tab, "Repeat", "How many more times each speech plays.", repeat, "×");
        if (engine.value() == 0) {
            slider(tab, "Speed", "Classic eSpeak words per minute.", speed, " wpm");
            slider(tab, "Pitch", "Classic eSpeak pitch.", pitch, "");
        }
        // Without rules the mod has no speech service, and both screens need it.
        if (mod.speech == null) {
            tab.addEntry(ScrollEntries.label(tab, () -> "Speech is off: the command rules could not be loaded (see the game log)."));
        } else {
            button(tab, "Open speech workspace", () -> ScreenWrapper.openScreen(new SpeechScreen(parent)));
            button(tab, "Command rules", () -> ScreenWrapper.openScreen(new RulesScreen(parent)));
        }
        if (engine.value() == 1) {
            if (piperControls == null) piperControls = new PiperControls(mod);
            piperControls.append(tab, parent);
        }
    }

    public void tickRows(TabWidget tab) {
        if (piperControls != null && piperControls.takeRefresh()) tab.init();
    }

    private static void toggle(TabWidget tab, String label, String tooltip, ConfigEntry<Boolean> entry) {
        tab.addEntry(new TabWidget.OptionEntry<>(tab, text(label), new ToggleButton(entry, 0, 0, 97, 20), entry, text(tooltip)));
    }

    private static void slider(TabWidget tab, String label, String tooltip, IntConfigEntry entry, String suffix) {
        tab.addEntry(new TabWidget.OptionEntry<>(tab, text(label), new IntSliderWidget(entry, suffix, 0, 0, 97, 20), entry, text(tooltip)));
    }

    /**
     * A caption row, then the dropdown, which shows the chosen value itself (it has no reset).
     */
    private static void dropdown(TabWidget tab, VoiceSettingsScreen parent, String caption, List<String> choices,
                                 IntConfigEntry entry, Runnable chosen) {
        tab.addEntry(ScrollEntries.label(tab, () -> caption));
        tab.addEntry(ScrollEntries.widget(tab, new DropDownWidget(parent, 0, 0, 295, 20, text(choices.get(entry.value())),
                choices.stream().map(Settings::text).toList(), false, index -> {
                    entry.set(index);
                    chosen.run();
                })));
    }

    private static void button(TabWidget tab, String label, Runnable action) {
        tab.addEntry(ScrollEntries.widget(tab, new Button(0, 0, 295, 20, text(label), button -> action.run(), Button.NO_TOOLTIP)));
    }
}
