/*
 * Owns one native Piper voice handle and turns text into 16-bit PCM audio, either returned as one
 * array or delivered chunk by chunk to a callback. The constructor creates the handle, caches the
 * default options, eSpeak requirement and sample rate, and frees the handle itself if any step
 * fails. Each synthesis call holds a per-instance lock for its whole run and a process-wide lock
 * only while starting, then pulls float chunks from the native streamer until the last one. close
 * sets a flag that running synthesis polls, and a second flag ensures the handle is freed exactly
 * once by whichever side finishes.
 */
package io.github.pelretec.piperjni;

import io.github.pelretec.piperjni.internal.AudioConverter;
import io.github.pelretec.piperjni.internal.PiperAudioChunk;
import io.github.pelretec.piperjni.internal.PiperBinding;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PiperVoice represents a voice model for Text-To-Speech synthesis backed by a native handle.
 */
public class PiperVoice implements AutoCloseable {

    /**
     * A functional interface for callbacks that receive streaming audio samples for this voice in the form of a
     * 16-bit PCM sample array.
     */
    @FunctionalInterface
    public interface AudioCallback {

        /**
         * Called multiple times as {@link #textToAudio(String, AudioCallback)} streams the newly synthesized raw audio
         * prior to returning.
         *
         * @param samples the next array of samples of 16-bit PCM audio for the voice
         */
        void onAudio(short[] samples);
    }

    /**
     * Static, so it serializes piper_synthesize_start across every voice in the process; the later
     * piper_synthesize_next calls run outside it.
     */
    private static final ReentrantLock globalESpeakLock = new ReentrantLock();

    private final long nativeHandle;
    /**
     * closed marks the voice unusable and asks running synthesis to stop, while freed separately
     * guarantees piper_free runs at most once, since both close and the synthesis finally block
     * may attempt it.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final AtomicBoolean freed = new AtomicBoolean(false);
    /**
     * Held for the whole of a synthesis call and by close while freeing, so the handle is never
     * freed in the middle of a native call on it.
     */
    private final ReentrantLock instanceSynthesisLock = new ReentrantLock();
    private final PiperSynthesizeOptions options;
    private final boolean usesESpeakPhonemes;
    private final int sampleRate;

    protected PiperVoice(PiperVoiceConfig config) throws FileNotFoundException {

        Objects.requireNonNull(config, "Voice configuration can not be null");

        var modelPath = Objects.requireNonNull(config.modelPath(), "Model path can not be null");
        var configPath = Objects.requireNonNull(config.configPath(), "Config path can not be null");

        var effectiveESpeakDataPath = config.espeakDataPath() != null
                ? config.espeakDataPath().toAbsolutePath().toString()
                : null;

        var effectiveG2pwModelDir = config.g2pwModelDir() != null
                ? config.g2pwModelDir().toAbsolutePath().toString()
                : null;

        // IOException from the native call becomes FileNotFoundException and
        // IllegalArgumentException is rewrapped; both name the model path and keep the original as
        // cause.
        try {

            nativeHandle = PiperBinding.piper_create_with_options(
                    modelPath.toAbsolutePath().toString(),
                    configPath.toAbsolutePath().toString(),
                    effectiveESpeakDataPath,
                    effectiveG2pwModelDir);
        }
        catch (IOException e) {
            throw (FileNotFoundException)new FileNotFoundException("Failed to load voice model from " + modelPath)
                    .initCause(e);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Failed to load voice model from " + modelPath, e);
        }

        // A zero handle means creation failed without an exception; freeNativeHandle likewise
        // treats zero as nothing to free.
        if (nativeHandle == 0L) {

            throw new FileNotFoundException("Failed to load voice model from " + modelPath);
        }

        var initialOptions = PiperBinding.piper_default_synthesize_options(nativeHandle);

        if (initialOptions != null) {

            // PiperVoiceConfig already turns a null speaker id into 0, so the config's id always
            // replaces the speaker in the model's defaults.
            options = initialOptions.withSpeakerId(config.speakerId());
        }
        else {

            // The handle already exists, so it is freed before throwing; closed is still false and
            // the lock is not held here, so close takes the lock and calls piper_free.
            close();
            throw new IllegalArgumentException("Failed to load default synthesis options");
        }

        usesESpeakPhonemes = PiperBinding.piper_uses_espeak_phonemes(nativeHandle);

        // A model that needs eSpeak phonemes but has no data directory is refused at construction,
        // and its handle is freed first.
        if (usesESpeakPhonemes && effectiveESpeakDataPath == null) {

            close();
            throw new IllegalArgumentException("eSpeak phonemes are required by the model, but eSpeak data directory is not set");
        }

        sampleRate = PiperBinding.piper_get_sample_rate(nativeHandle);
    }

    /** Returns the default synthesis options for this Piper voice. */
    public PiperSynthesizeOptions getOptions() throws IllegalStateException {
        // The values are cached at construction, yet reading them after close is still refused.
        assertOpen();

        return options;
    }

    public boolean getUsesESpeakPhonemes() throws IllegalStateException {
        assertOpen();

        return usesESpeakPhonemes;
    }

    /** Returns the sample rate of this Piper voice's audio output */
    public int getSampleRate() throws IllegalStateException {
        assertOpen();

        return sampleRate;
    }

    /**
     * Synthesizes text to audio using the default synthesis options for this Piper voice.
     *
     * @param text the text to be translated to audio
     * @return the newly synthesized complete 16-bit PCM audio for the voice
     */
    public short[] textToAudio(String text) throws IllegalStateException, IOException {
        return textToAudioImpl(text, null, null);
    }

    /**
     * Synthesizes text to audio using the provided synthesis options for this Piper voice.
     *
     * @param text the text to be translated to audio
     * @param options the synthesis options to use
     * @return the newly synthesized complete 16-bit PCM audio for the voice
     */
    public short[] textToAudio(String text, PiperSynthesizeOptions options) throws IllegalStateException, IOException {
        return textToAudioImpl(text, null, options);
    }

    /**
     * Synthesizes text to audio using the default synthesis options for this Piper voice, invoking the callback
     * periodically with newly synthesized raw audio prior to returning.
     *
     * @param text the text to be translated to audio
     * @param audioCallback the callback to be invoked with newly synthesized audio for the voice
     */
    public void textToAudio(String text, AudioCallback audioCallback) throws IllegalStateException, IOException {
        textToAudioImpl(text, audioCallback, null);
    }

    /**
     * Synthesizes text to audio using the provided synthesis options for this Piper voice, invoking the audio callback
     * periodically with newly synthesized raw audio prior to returning.
     *
     * @param text the text to be translated to audio
     * @param audioCallback the callback to be invoked with newly synthesized audio for the voice
     * @param options the synthesis options to use
     */
    public void textToAudio(String text, AudioCallback audioCallback, PiperSynthesizeOptions options) throws IllegalStateException, IOException {
        textToAudioImpl(text, audioCallback, options);
    }

    private short[] textToAudioImpl(String text, AudioCallback audioCallback, PiperSynthesizeOptions options) throws IllegalStateException, IOException {

        Objects.requireNonNull(text, "Text can not be null");

        // Caller options replace the voice defaults wholesale; individual fields are never merged.
        options = options != null ? options : this.options;

        // ReentrantLock would let the same thread lock again, for example from inside an
        // AudioCallback, so nesting is rejected explicitly before locking.
        if (instanceSynthesisLock.isHeldByCurrentThread()) {

            throw new IllegalStateException("Nested or re-entrant synthesis calls are not supported.");
        }

        instanceSynthesisLock.lock();

        try {
            assertOpen();

            // Blank text returns an empty array without touching native code; in the callback form
            // the callback is never invoked.
            if (text.isBlank()) {
                return new short[0];
            }

            globalESpeakLock.lock();
            try {
                // Checked again because close may have been called on another thread while this
                // one waited for the global lock; close cannot free the handle meanwhile because
                // this thread holds the instance lock.
                assertOpen();

                // Kick off the JNI streamer
                var startRes = PiperBinding.piper_synthesize_start(nativeHandle, text, options);

                // Any nonzero result is reported as an IOException carrying the native error code.
                if (startRes != PiperBinding.PIPER_OK) {
                    throw new IOException("Failed to start synthesis (error " + startRes + ")" );
                }
            } finally {
                globalESpeakLock.unlock();
            }

            // For example, a 22050 Hz voice with 0.2 seconds of sentence silence gives 4410 zero
            // samples; negative seconds clamp to 0, which disables silence.
            int silenceSamples = options != null
                    ? Math.max(0, (int) (sampleRate * options.sentenceSilenceSeconds()))
                    : 0;

            // Stream audio as it's synthesized
            if (audioCallback != null)
            {
                PiperAudioChunk chunk;
                do {
                    // A close from another thread, or from the callback itself, ends streaming
                    // here; the finally block then frees the handle.
                    if (closed.get()) {
                        return null;
                    }

                    chunk = PiperBinding.piper_synthesize_next(nativeHandle);

                    // A null chunk ends the stream even when no chunk was marked last.
                    if (chunk == null) {
                        break;
                    }

                    if (chunk.numSamples() > 0 && chunk.samples() != null) {

                        // The reported count must match the array length exactly; a mismatch
                        // aborts synthesis with IOException.
                        if (chunk.numSamples() != chunk.samples().length) {
                            throw new IOException("Synthesis returned invalid number of samples: " + chunk.numSamples());
                        }

                        audioCallback.onAudio(AudioConverter.floatToPcm16(chunk.samples()));

                        // Silence follows only chunks that carried samples and are not last, so
                        // the audio never ends with added silence.
                        if (!chunk.isLast() && silenceSamples > 0) {

                            audioCallback.onAudio(new short[silenceSamples]);
                        }
                    }

                } while (!chunk.isLast());

                return null;
            }

            // Gather and return full audio buffer
            List<short[]> chunks = new ArrayList<>();
            int totalSamples = 0;

            // Collects converted chunks and silence into a list while tracking the running total,
            // so the result array is allocated once at the end.
            for (;;) {

                // On close, stop and return the audio gathered so far
                if (closed.get()) {
                    break;
                }

                PiperAudioChunk chunk = PiperBinding.piper_synthesize_next(nativeHandle);

                if (chunk == null) {
                    break;
                }

                if (chunk.numSamples() > 0 && chunk.samples() != null) {

                    if (chunk.numSamples() != chunk.samples().length) {
                        throw new IOException("Synthesis returned invalid number of samples: " + chunk.numSamples());
                    }

                    var pcmChunk = AudioConverter.floatToPcm16(chunk.samples());

                    chunks.add(pcmChunk);

                    totalSamples += pcmChunk.length;

                    if (!chunk.isLast() && silenceSamples > 0) {

                        var silenceChunk = new short[silenceSamples];

                        chunks.add(silenceChunk);

                        totalSamples += silenceChunk.length;
                    }
                }

                // Checked after appending, so samples carried by the last chunk are kept.
                if (chunk.isLast()) {
                    break;
                }
            }

            // Concatenates chunks in arrival order; if close stopped the loop early, this is the
            // partial audio gathered so far.
            short[] fullAudio = new short[totalSamples];

            int offset = 0;
            for (short[] c : chunks) {
                System.arraycopy(c, 0, fullAudio, offset, c.length);
                offset += c.length;
            }

            return fullAudio;

        } finally {
            try {
                // If close ran during this call, it either returned early on this thread or is
                // blocked on the instance lock on another thread, so the handle is freed here
                // before the lock is released.
                if (closed.get()) {

                    freeNativeHandle();
                }

            } finally {
                instanceSynthesisLock.unlock();
            }
        }
    }

    /**
     * Closes this voice and release all native resources. This is a blocking call. If this voice is in the middle of
     * synthesis when this is called, synthesis will stop early.
     */
    @Override
    public void close() {

        // Only the first close does anything; later calls return immediately, even while a
        // synthesis is still winding down.
        if (closed.compareAndSet(false, true)) {

            if (instanceSynthesisLock.isHeldByCurrentThread()) {

                // Nested or re-entrant synthesis calls are not supported
                // Just return, leaving closed = true so synthesis previously called with 'instanceSynthesisLock'
                // acquired earlier on the same thread stops early and frees the native handle.
                return;
            }

            // Blocks until a synthesis running on another thread notices the closed flag and
            // finishes; that call has then already freed the handle, making the free below a
            // no-op.
            instanceSynthesisLock.lock();

            try {
                freeNativeHandle();

            } finally {
                instanceSynthesisLock.unlock();
            }
        }
    }

    private void freeNativeHandle() {

        // Whichever of close and the synthesis finally block gets here first calls piper_free; the
        // other finds freed already true and does nothing.
        if (freed.compareAndSet(false, true)) {

            if (nativeHandle != 0L) {

                PiperBinding.piper_free(nativeHandle);
            }
        }
    }

    public boolean isClosed() {
        return closed.get();
    }

    private void assertOpen() throws IllegalStateException {
        if (closed.get()) {
            throw new IllegalStateException("PiperVoice has already been closed.");
        }
    }
}
