/*
 * Plain stand-in for Plasmo Voice's voice encryption.
 */
package su.plo.voice.api.encryption;

public interface Encryption {
    byte[] encrypt(byte[] data);
}
