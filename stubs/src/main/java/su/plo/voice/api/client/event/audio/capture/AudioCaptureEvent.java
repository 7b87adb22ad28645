/*
 * Plain stand-in for Plasmo Voice's microphone capture event: the device, one frame of samples and
 * the flush-activations flag.
 */
package su.plo.voice.api.client.event.audio.capture;

import su.plo.voice.api.client.audio.capture.ClientAudioCapture;
import su.plo.voice.api.client.audio.device.InputDevice;

public class AudioCaptureEvent {
    private final InputDevice device;
    private final short[] samples;
    private volatile boolean flushActivations;

    // The capture is accepted as the real event takes it; nothing here reads it.
    public AudioCaptureEvent(ClientAudioCapture capture, InputDevice device, short[] samples) {
        this.device = device; this.samples = samples;
    }

    public InputDevice getDevice() { return device; }
    public short[] getSamples() { return samples; }
    public void setFlushActivations(boolean flushActivations) { this.flushActivations = flushActivations; }
    public boolean isFlushActivations() { return flushActivations; }
}
