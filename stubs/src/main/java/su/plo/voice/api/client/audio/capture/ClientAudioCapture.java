/*
 * Plain stand-in for Plasmo Voice's microphone capture.
 */
package su.plo.voice.api.client.audio.capture;

import java.util.Optional;

import su.plo.voice.api.client.audio.device.InputDevice;

public interface ClientAudioCapture {
    Optional<InputDevice> getDevice();
    boolean isServerMuted();
}
