/*
 * Plain stand-in for Plasmo Voice's input device.
 */
package su.plo.voice.api.client.audio.device;

import javax.sound.sampled.AudioFormat;

public interface InputDevice {
    boolean isOpen();
    boolean isStarted();
    AudioFormat getFormat();
}
