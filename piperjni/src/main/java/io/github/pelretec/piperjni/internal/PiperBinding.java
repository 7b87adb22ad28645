/*
 * Declares the JNI entry points that are bound to the library NativeLibraryLoader loads. None can
 * be called until load() has run; piper_version is the first, used in validateVersion. The long
 * returned by piper_create_with_options is the first argument to every other per-context method,
 * including piper_free. Each of the int constants names one status value: zero, one or minus one.
 */
package io.github.pelretec.piperjni.internal;

import io.github.pelretec.piperjni.PiperSynthesizeOptions;

import java.io.IOException;

public final class PiperBinding {

    public static final int PIPER_OK = 0;
    public static final int PIPER_DONE = 1;
    public static final int PIPER_ERR_GENERIC = -1;

    private PiperBinding() {
    }

    /**
     * Creates a new piper TTS context with full options.
     *
     * @param modelPath      Path to ONNX model file
     * @param configPath     Path to json config file
     * @param espeakDataPath Path to espeak-ng data
     * @param providerName   ONNX provider name
     * @return Handle of the created context
     */
    public static native long piper_create_with_options(
            String modelPath,
            String configPath,
            String espeakDataPath,
            String providerName) throws IOException, IllegalArgumentException;

    public static native void piper_free(long handle);

    public static native PiperSynthesizeOptions piper_default_synthesize_options(long handle);

    public static native int piper_synthesize_start(
            long handle,
            String text,
            PiperSynthesizeOptions options);

    public static native PiperAudioChunk piper_synthesize_next(long handle) throws IOException;

    public static native String piper_version();

    public static native int piper_get_sample_rate(long handle);

    public static native boolean piper_uses_espeak_phonemes(long handle);
}
