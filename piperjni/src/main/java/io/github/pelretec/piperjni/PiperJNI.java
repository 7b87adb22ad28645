/*
 * Static entry point that refuses to work until the native library has been loaded through
 * loadLibrary, then checks that the model and model-config files exist as regular files before
 * building a PiperVoice. When the caller's config names no eSpeak data directory, it fills in the
 * one the loader reports. The convenience overloads all funnel into the config-taking loadVoice,
 * so its checks apply to every path.
 */
package io.github.pelretec.piperjni;

import io.github.pelretec.piperjni.internal.NativeLibraryLoader;
import io.github.pelretec.piperjni.internal.PiperBinding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * A JNI wrapper around Piper TTS.
 */
public final class PiperJNI {

    private PiperJNI() {}

    /** Gets the current piper version string. */
    public static String getPiperVersion()
    {
        assertRegistered();

        return PiperBinding.piper_version();
    }

    /** Creates a new voice from the provided voice configuration. */
    public static synchronized PiperVoice loadVoice(PiperVoiceConfig config)
            throws IllegalStateException, FileNotFoundException {

        assertRegistered();

        Objects.requireNonNull(config, "PiperVoiceConfig is required");

        // A null path, a nonexistent file and a directory all fail the same way here, before any
        // native code runs.
        if (config.modelPath() == null || !Files.exists(config.modelPath()) || Files.isDirectory(config.modelPath())) {
            throw new FileNotFoundException("Model file is required");
        }

        if (config.configPath() == null || !Files.exists(config.configPath()) || Files.isDirectory(config.configPath())) {
            throw new FileNotFoundException("Model config file is required");
        }

        var effectiveConfig = config;
        var espeakDataPath = NativeLibraryLoader.getLoadedESpeakNGData();

        // An explicit eSpeak path in the config always wins and the loader's path is only a
        // fallback; if both are null the config passes through unchanged, and PiperVoice then
        // rejects models that need eSpeak phonemes.
        if (config.espeakDataPath() == null && espeakDataPath != null) {
            effectiveConfig = config.withEspeakDataPath(espeakDataPath);
        }

        return new PiperVoice(effectiveConfig);
    }

    /** Creates a new voice from the provided model paths. */
    public static PiperVoice loadVoice(Path modelPath, Path modelConfigPath)
            throws IllegalStateException, FileNotFoundException {
        return loadVoice(modelPath, modelConfigPath, null);
    }

    /** Creates a new voice from the provided model paths and speaker id. */
    public static PiperVoice loadVoice(Path modelPath, Path modelConfigPath, Integer speakerId)
            throws IllegalStateException, FileNotFoundException {
        // A null modelPath makes the PiperVoiceConfig constructor throw NullPointerException
        // before the FileNotFoundException check can run; a null speakerId becomes 0 in that
        // record's constructor.
        return loadVoice(new PiperVoiceConfig(modelPath)
                .withConfigPath(modelConfigPath)
                .withSpeakerId(speakerId));
    }

    public static synchronized void loadLibrary() throws IOException {
        NativeLibraryLoader.load();
    }

    private static void assertRegistered() throws IllegalStateException {
        if (!NativeLibraryLoader.isLoaded()) {
            throw new IllegalStateException("Piper library not loaded");
        }
    }
}
