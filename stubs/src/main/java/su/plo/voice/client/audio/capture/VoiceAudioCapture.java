/*
 * Plain stand-in for Plasmo Voice's microphone capture: an input device that is open and started
 * (48 kHz, mono, 16-bit signed little-endian; the host feeds it through VoiceClient), never
 * server-muted, and one sequence counter for every activation.
 */
package su.plo.voice.client.audio.capture;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.api.client.audio.capture.ClientAudioCapture;
import su.plo.voice.api.client.audio.device.InputDevice;

public class VoiceAudioCapture implements ClientAudioCapture {
    private final AtomicLong sequence = new AtomicLong();

    private final InputDevice device = new InputDevice() {
        private final AudioFormat format = new AudioFormat(48000f, 16, 1, true, false);
        @Override public boolean isOpen() { return true; }
        @Override public boolean isStarted() { return true; }
        @Override public AudioFormat getFormat() { return format; }
    };

    public VoiceAudioCapture() {}
    @Override public Optional<InputDevice> getDevice() { return Optional.of(device); }
    @Override public boolean isServerMuted() { return false; }
    protected long getNextSequence(ClientActivation activation) { return sequence.getAndIncrement(); }
}
