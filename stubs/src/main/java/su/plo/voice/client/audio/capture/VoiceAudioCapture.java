/*
 * Plain stand-in for Plasmo Voice's microphone capture: an input device that is open and started
 * (48 kHz, mono, 16-bit signed little-endian), never server-muted, with one sequence counter for
 * every activation. Like an open microphone, each tick while connected gives a 960-sample frame
 * for every 20 ms that passed: from the fed samples while any are left, else silence. Each frame
 * fires an AudioCaptureEvent; fed frames, the player talking, go out on the proximity activation
 * through sendVoicePacket, and an end packet through sendVoiceEndPacket when they stop. While an
 * event asks to flush activations, no frame is sent, and an end packet if a stream was open.
 */
package su.plo.voice.client.audio.capture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.api.client.audio.capture.ClientAudioCapture;
import su.plo.voice.api.client.audio.device.InputDevice;
import su.plo.voice.api.client.event.audio.capture.AudioCaptureEvent;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public class VoiceAudioCapture implements ClientAudioCapture {
    private static final int FRAME_SIZE = 960;
    private static final long FRAME_NANOS = 20_000_000L;

    private final PlasmoVoiceClient client;
    private final AtomicLong sequence = new AtomicLong();
    private short[] fed = new short[0];
    private int position;
    private boolean streaming;
    private long nextFrame = System.nanoTime();

    private final InputDevice device = new InputDevice() {
        private final AudioFormat format = new AudioFormat(48000f, 16, 1, true, false);
        @Override public boolean isOpen() { return true; }
        @Override public boolean isStarted() { return true; }
        @Override public AudioFormat getFormat() { return format; }
    };

    public VoiceAudioCapture(PlasmoVoiceClient client) { this.client = client; }
    @Override public Optional<InputDevice> getDevice() { return Optional.of(device); }
    @Override public boolean isServerMuted() { return false; }

    /** What the player says next into the microphone, 48 kHz mono; replaces what is left. */
    public synchronized void feed(short[] samples48kMono) { fed = samples48kMono.clone(); position = 0; }

    /** Captures the frames due since the last tick; more than 100 ms behind, it starts again from now. */
    public synchronized void tick() {
        long now = System.nanoTime();
        if (!client.getUdpClientManager().isConnected()) { nextFrame = now; return; }
        if (now - nextFrame > 100_000_000L) nextFrame = now;
        for (; nextFrame <= now; nextFrame += FRAME_NANOS) {
            boolean talking = position < fed.length;
            // copyOfRange pads the last fed frame with silence to a full frame.
            short[] frame = talking ? Arrays.copyOfRange(fed, position, position + FRAME_SIZE) : new short[FRAME_SIZE];
            position += talking ? FRAME_SIZE : 0;
            AudioCaptureEvent event = client.getEventBus().fire(new AudioCaptureEvent(this, device, frame));
            Optional<ClientActivation> proximity = client.getActivationManager().getActivationById(VoiceActivation.PROXIMITY_ID);
            if (proximity.isEmpty()) continue;
            if (talking && !event.isFlushActivations()) {
                ByteBuffer data = ByteBuffer.allocate(FRAME_SIZE * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (short sample : frame) data.putShort(sample);
                sendVoicePacket(proximity.get(), false, data.array());
                streaming = true;
            } else if (streaming) {
                sendVoiceEndPacket(proximity.get());
                streaming = false;
            }
        }
    }

    private long getSequenceNumber(ClientActivation activation) { return sequence.getAndIncrement(); }

    private void sendVoicePacket(ClientActivation activation, boolean stereo, byte[] encoded) {
        if (cancelledAtHead(activation)) return;
        client.getUdpClientManager().getClient().ifPresent(udp -> udp.sendPacket(new PlayerAudioPacket(
                getSequenceNumber(activation), encoded, activation.getId(), (short) activation.getDistance(), stereo)));
    }

    private void sendVoiceEndPacket(ClientActivation activation) {
        if (cancelledAtHead(activation)) return;
        client.getServerConnection().ifPresent(connection -> connection.sendPacket(new PlayerAudioEndPacket(
                getSequenceNumber(activation), activation.getId(), (short) activation.getDistance())));
    }

    /**
     * Where Mixin weaving puts a cancellable @Inject at the HEAD of the two send methods; true
     * cancels the send. Nothing is injected here; the host's weaving stand-in overrides it.
     */
    protected boolean cancelledAtHead(ClientActivation activation) { return false; }
}
