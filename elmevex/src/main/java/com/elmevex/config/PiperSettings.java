/*
 * The Piper options as one immutable value: the four optional paths (blank means the bundled
 * resource), the speaker id, the length scale, the two noise values, the pause between sentences
 * and per-phoneme pauses. The with-methods return changed copies and reject out-of-range values
 * with a message a player can read; validateFiles checks that every path that is set exists.
 */
package com.elmevex.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record PiperSettings(String executable, String model, String espeakData, String tashkeelModel, int speaker,
                            double lengthScale, double noiseScale, double noiseWidth, double sentenceSilence,
                            Map<String, Double> phonemeSilence) {
    public enum Parameter { SPEED, VARIATION, TIMING, PAUSE }

    /**
     * The reset values of PiperControls' sliders, with every path blank and speaker 0.
     */
    public static PiperSettings defaults() {
        return new PiperSettings("", "", "", "", 0, 1, 0.667, 0.333, 0.2, Map.of());
    }

    public PiperSettings withPaths(String executable, String model, String espeakData, String tashkeelModel) {
        return new PiperSettings(executable.strip(), model.strip(), espeakData.strip(), tashkeelModel.strip(),
                speaker, lengthScale, noiseScale, noiseWidth, sentenceSilence, phonemeSilence);
    }

    public PiperSettings withSpeaker(int speaker) {
        if (speaker < 0) throw new IllegalArgumentException("Speaker ID must be 0 or higher");
        return new PiperSettings(executable, model, espeakData, tashkeelModel,
                speaker, lengthScale, noiseScale, noiseWidth, sentenceSilence, phonemeSilence);
    }

    /**
     * Keys must be single characters (IPA phonemes) and pauses 0–5 seconds; the order is kept.
     */
    public PiperSettings withPauses(Map<String, Double> pauses) {
        Map<String, Double> copy = new LinkedHashMap<>();
        pauses.forEach((phoneme, seconds) -> {
            if (phoneme.codePointCount(0, phoneme.length()) != 1)
                throw new IllegalArgumentException("Phoneme pause keys must be single characters, not \"" + phoneme + "\"");
            copy.put(phoneme, range("Pause for \"" + phoneme + "\"", seconds, 0, 5, " seconds"));
        });
        return new PiperSettings(executable, model, espeakData, tashkeelModel,
                speaker, lengthScale, noiseScale, noiseWidth, sentenceSilence, Collections.unmodifiableMap(copy));
    }

    public PiperSettings with(Parameter parameter, double value) {
        return switch (parameter) {
            case SPEED -> new PiperSettings(executable, model, espeakData, tashkeelModel, speaker,
                    range("Length scale", value, 0.25, 4, ""), noiseScale, noiseWidth, sentenceSilence, phonemeSilence);
            case VARIATION -> new PiperSettings(executable, model, espeakData, tashkeelModel, speaker,
                    lengthScale, range("Voice variation", value, 0, 2, ""), noiseWidth, sentenceSilence, phonemeSilence);
            case TIMING -> new PiperSettings(executable, model, espeakData, tashkeelModel, speaker,
                    lengthScale, noiseScale, range("Timing variation", value, 0, 2, ""), sentenceSilence, phonemeSilence);
            case PAUSE -> new PiperSettings(executable, model, espeakData, tashkeelModel, speaker,
                    lengthScale, noiseScale, noiseWidth, range("Sentence pause", value, 0, 5, " seconds"), phonemeSilence);
        };
    }

    /**
     * Throws for the first path that is set but missing; the model needs its .onnx.json beside it.
     */
    public void validateFiles() throws IOException {
        if (!model.isBlank()) {
            require(Files.isRegularFile(Path.of(model)), "Piper voice model not found: " + model);
            require(Files.isRegularFile(Path.of(model + ".json")), "Piper voice config not found: " + model + ".json");
        }
        if (!executable.isBlank()) require(Files.isRegularFile(Path.of(executable)), "Piper executable not found: " + executable);
        if (!espeakData.isBlank()) require(Files.isDirectory(Path.of(espeakData)), "Phonemizer data directory not found: " + espeakData);
        if (!tashkeelModel.isBlank()) require(Files.isRegularFile(Path.of(tashkeelModel)), "Arabic diacritization model not found: " + tashkeelModel);
    }

    private static void require(boolean present, String message) throws IOException {
        if (!present) throw new IOException(message);
    }

    /**
     * Written so that NaN fails too.
     */
    private static double range(String name, Double value, double min, double max, String unit) {
        if (value == null || !(value >= min && value <= max))
            throw new IllegalArgumentException(name + " must be from " + number(min) + " to " + number(max) + unit);
        return value;
    }

    // 4.0 reads as 4 and 0.25 stays 0.25.
    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
