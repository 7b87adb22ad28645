/*
 * Plain stand-in for Plasmo Voice's audio encoder.
 */
package su.plo.voice.api.audio.codec;

public interface AudioEncoder {
    byte[] encode(short[] samples);
    void close();
}
