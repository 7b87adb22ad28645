/*
 * Plain stand-in for Plasmo Voice's OpenAL source: its device and play state.
 */
package su.plo.voice.api.client.audio.device.source;

import su.plo.voice.api.client.audio.device.AlContextAudioDevice;

public interface AlSource extends DeviceSource {
    AlContextAudioDevice getDevice();
    State getState();

    enum State {
        PLAYING, STOPPED
    }
}
