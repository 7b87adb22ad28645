/*
 * Holds the samples, sample count, rate and last-chunk flag returned by piper_synthesize_next.
 */
package io.github.pelretec.piperjni.internal;

public record PiperAudioChunk(
    float[] samples,
    int numSamples,
    int sampleRate,
    boolean isLast) {
}
