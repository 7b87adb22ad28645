/*
 * Turns the float samples (-1..1) of a native audio chunk into 16-bit PCM, clamping values outside
 * that range to the largest sample of the same sign.
 */
package io.github.pelretec.piperjni.internal;

public final class AudioConverter {

    private AudioConverter() {
    }

    public static short[] floatToPcm16(float[] samples) {
        var pcm = new short[samples.length];
        for (int i = 0; i < samples.length; i++) {
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(samples[i] * Short.MAX_VALUE)));
        }
        return pcm;
    }
}
