/*
 * Immutable bundle of synthesis parameters in which each with-method returns a copy differing in
 * one field, so a voice's default options can be adjusted per call without changing the voice.
 * PiperVoice reads sentenceSilenceSeconds, multiplies it by the voice's sample rate and inserts
 * that many zero samples between sentence chunks.
 */
package io.github.pelretec.piperjni;

/**
 * A record that contains synthesis options used by {@link PiperVoice} instances to change the
 * synthesized output.
 *
 * @param speakerId the id of the speaker to use
 * @param lengthScale phoneme length
 * @param noiseScale generator noise
 * @param noiseWScale phoneme width noise
 * @param sentenceSilenceSeconds amount of silence (in seconds) to add between sentences
 */
public record PiperSynthesizeOptions(int speakerId, float lengthScale, float noiseScale, float noiseWScale, float sentenceSilenceSeconds) {

    /** Creates a new SynthesizeOptions instance with no silence between sentences. */
    public PiperSynthesizeOptions(int speakerId, float lengthScale, float noiseScale, float noiseWScale) {
        // Zero seconds yields a silence sample count of 0, so PiperVoice inserts no silence chunks
        // at all.
        this(speakerId, lengthScale, noiseScale, noiseWScale, 0f);
    }

    public PiperSynthesizeOptions withSpeakerId(int newSpeakerId) {
        return new PiperSynthesizeOptions(newSpeakerId, lengthScale, noiseScale, noiseWScale, sentenceSilenceSeconds);
    }

    public PiperSynthesizeOptions withLengthScale(float newLengthScale) {
        return new PiperSynthesizeOptions(speakerId, newLengthScale, noiseScale, noiseWScale, sentenceSilenceSeconds);
    }

    public PiperSynthesizeOptions withNoiseScale(float newNoiseScale) {
        return new PiperSynthesizeOptions(speakerId, lengthScale, newNoiseScale, noiseWScale, sentenceSilenceSeconds);
    }

    public PiperSynthesizeOptions withNoiseWScale(float newNoiseWScale) {
        return new PiperSynthesizeOptions(speakerId, lengthScale, noiseScale, newNoiseWScale, sentenceSilenceSeconds);
    }

    /**
     * Negative values are kept here; PiperVoice clamps the resulting sample count to zero, which
     * also disables silence.
     */
    public PiperSynthesizeOptions withSentenceSilence(float newSentenceSilenceSeconds) {
        return new PiperSynthesizeOptions(speakerId, lengthScale, noiseScale, noiseWScale, newSentenceSilenceSeconds);
    }
}
