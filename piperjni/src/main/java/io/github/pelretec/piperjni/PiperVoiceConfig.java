/*
 * Immutable description of where a voice's model, model config, eSpeak data and G2PW model live,
 * plus the speaker id. Only the model path is mandatory here; PiperJNI checks the config path
 * later. The with-methods copy the record with one component changed, and every instance passes
 * through the compact constructor.
 */
package io.github.pelretec.piperjni;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Describes the configuration for the model for a {@link PiperVoice}.
 *
 * @param modelPath path to the model file
 * @param configPath path to the model's configuration file
 * @param espeakDataPath path to the eSpeak data directory (optional)
 * @param g2pwModelDir path to the G2PW model directory (optional)
 * @param speakerId the id of the speaker to use for a multi-speaker model (optional)
 */
public record PiperVoiceConfig(Path modelPath, Path configPath,
                        Path espeakDataPath,
                        Path g2pwModelDir,
                        Integer speakerId) {

    public PiperVoiceConfig {
        Objects.requireNonNull(modelPath, "Model path cannot be null");

        // A null speaker id is stored as 0, so speakerId() never returns null.
        if (speakerId == null) {
            speakerId = 0;
        }
    }

    /** Creates a new PiperVoiceConfig instance. */
    public PiperVoiceConfig(Path modelPath) {
        // Leaves configPath null, so a config built this way needs withConfigPath before loadVoice
        // accepts it.
        this(modelPath, null, null, null, 0);
    }

    /**
     * Goes through the compact constructor, so a null new model path throws NullPointerException.
     */
    public PiperVoiceConfig withModelPath(Path newModelPath) {
        return new PiperVoiceConfig(newModelPath, configPath, espeakDataPath, g2pwModelDir, speakerId);
    }

    public PiperVoiceConfig withConfigPath(Path newConfigPath) {
        return new PiperVoiceConfig(modelPath, newConfigPath, espeakDataPath, g2pwModelDir, speakerId);
    }

    public PiperVoiceConfig withEspeakDataPath(Path newEspeakDataPath) {
        return new PiperVoiceConfig(modelPath, configPath, newEspeakDataPath, g2pwModelDir, speakerId);
    }

    public PiperVoiceConfig withG2pwModelDir(Path newG2pwModelDir) {
        return new PiperVoiceConfig(modelPath, configPath, espeakDataPath, newG2pwModelDir, speakerId);
    }

    public PiperVoiceConfig withSpeakerId(Integer newSpeakerId) {
        // Negative ids are clamped to 0, so -3 becomes 0; null is passed on and then turned into 0
        // by the compact constructor.
        return new PiperVoiceConfig(modelPath, configPath, espeakDataPath, g2pwModelDir,
                newSpeakerId != null && newSpeakerId < 0 ? Integer.valueOf(0) : newSpeakerId);
    }
}
