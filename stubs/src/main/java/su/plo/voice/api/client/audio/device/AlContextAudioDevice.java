/*
 * Plain stand-in for Plasmo Voice's OpenAL output device.
 */
package su.plo.voice.api.client.audio.device;

public interface AlContextAudioDevice {
    void runInContextBlocking(Runnable runnable);
}
