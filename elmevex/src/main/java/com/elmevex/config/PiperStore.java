/*
 * Keeps the Piper options in config/elmevex/piper.json. The constructor never throws: a file that
 * cannot be read or holds out-of-range values leaves the defaults in place and loadError() says
 * why, until a good save clears it. save checks the values through PiperSettings' with-methods
 * before writing them as pretty-printed JSON.
 */
package com.elmevex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PiperStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private volatile PiperSettings current = PiperSettings.defaults();
    private volatile String loadError;

    public PiperStore(Path file) {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            // Fields the file leaves out keep their defaults.
            JsonObject stored = GSON.toJsonTree(PiperSettings.defaults()).getAsJsonObject();
            JsonParser.parseString(Files.readString(file)).getAsJsonObject().entrySet()
                    .forEach(field -> stored.add(field.getKey(), field.getValue()));
            current = checked(GSON.fromJson(stored, PiperSettings.class));
        } catch (Exception exception) {
            loadError = "Piper settings in " + file + " are broken (" + exception.getMessage() + "); using defaults until saved";
        }
    }

    public PiperSettings snapshot() {
        return current;
    }

    public String loadError() {
        return loadError;
    }

    public void save(PiperSettings settings) throws IOException {
        PiperSettings next = checked(settings);
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, GSON.toJson(next));
        current = next;
        loadError = null;
    }

    /**
     * Rebuilds the value through every with-method, so each range check runs and paths are
     * stripped.
     */
    private static PiperSettings checked(PiperSettings settings) {
        return PiperSettings.defaults()
                .withPaths(settings.executable(), settings.model(), settings.espeakData(), settings.tashkeelModel())
                .withSpeaker(settings.speaker())
                .with(PiperSettings.Parameter.SPEED, settings.lengthScale())
                .with(PiperSettings.Parameter.VARIATION, settings.noiseScale())
                .with(PiperSettings.Parameter.TIMING, settings.noiseWidth())
                .with(PiperSettings.Parameter.PAUSE, settings.sentenceSilence())
                .withPauses(settings.phonemeSilence());
    }
}
