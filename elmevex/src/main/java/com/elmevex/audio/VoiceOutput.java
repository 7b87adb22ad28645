/*
 * Sends speech into the proximity voice channel as the player's own voice, optionally echoing it
 * locally. play checks that voice is usable, resamples to the server rate, cuts frames, encodes
 * them with Opus when the server has encoder info or sends raw bytes otherwise, encrypts when
 * required, and sends one UDP packet per frame paced at 20 ms. After all passes it sends an end
 * packet on the server connection. ownedActivation marks the activation in use while playing. The
 * local echo runs through a loopback source guarded by monitorLock, created on first use and
 * closed when playback ends or hearSelf is switched off.
 */
package com.elmevex.audio;

import com.elmevex.mixin.VoiceCaptureAccessor;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import su.plo.voice.api.audio.codec.AudioEncoder;
import su.plo.voice.api.client.PlasmoVoiceClient;
import su.plo.voice.api.client.audio.capture.ClientActivation;
import su.plo.voice.api.client.audio.device.source.AlSource;
import su.plo.voice.api.client.audio.source.LoopbackSource;
import su.plo.voice.api.client.connection.ServerConnection;
import su.plo.voice.api.client.connection.ServerInfo;
import su.plo.voice.api.client.socket.UdpClient;
import su.plo.voice.proto.data.audio.capture.VoiceActivation;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

public final class VoiceOutput {
    private final PlasmoVoiceClient client;
    /**
     * Set only while play runs so other threads can ask owns; null otherwise.
     */
    private volatile UUID ownedActivation;
    private volatile boolean hearSelf;
    private final Object monitorLock = new Object();
    /**
     * Guarded by monitorLock; null when no local echo is open.
     */
    private LoopbackSource monitor;
    private final Consumer<String> notice;

    public VoiceOutput(PlasmoVoiceClient client) { this(client, message -> {}); }

    public VoiceOutput(PlasmoVoiceClient client, Consumer<String> notice) {
        this.client = client; this.notice = notice;
    }

    /**
     * Turning the echo off also closes any echo already playing.
     */
    public void setHearSelf(boolean enabled) { hearSelf = enabled; if (!enabled) stopLocalPlayback(); }

    public void stopLocalPlayback() {
        synchronized (monitorLock) {
            if (monitor != null) {
                // The finally clears the field even if close throws, so the next frame opens a
                // fresh source.
                try { monitor.close(); }
                finally { monitor = null; }
            }
        }
    }

    private void monitorFrame(short[] samples) throws Exception {
        synchronized (monitorLock) {
            // hearSelf is checked under the lock, so once setHearSelf(false) has closed the
            // source, no later frame can reopen it.
            if (!hearSelf) return;
            // A source closed elsewhere is replaced, not written to.
            if (monitor == null || monitor.isClosed()) {
                monitor = client.getSourceManager().createLoopbackSource(true);
                monitor.initialize(false);
            }
            monitor.write(samples);
        }
    }

    /** Waits up to half a second for the local loopback source to finish playing. */
    private void drainMonitor(BooleanSupplier cancelled) {
        long deadline = System.nanoTime() + 500_000_000L;
        // Also stops as soon as the echo is switched off, playback is cancelled, the thread is
        // interrupted or voice becomes unusable.
        while (System.nanoTime() < deadline && hearSelf && !cancelled.getAsBoolean()
                && !Thread.currentThread().isInterrupted() && unavailable() == null) {
            synchronized (monitorLock) {
                if (monitor == null || monitor.isClosed() || monitor.getSource().isEmpty()) return;
                AlSource source = (AlSource) monitor.getSource().orElseThrow(); boolean[] playing = {false};
                // The one-element array carries the state read inside the device context back out
                // of the lambda.
                source.getDevice().runInContextBlocking(() -> playing[0] = source.getState() == AlSource.State.PLAYING);
                if (!playing[0]) return;
            }
            // Polls every 5 ms outside the lock so frames and stop calls are not blocked.
            LockSupport.parkNanos(5_000_000L);
        }
    }

    /**
     * Always false when nothing is playing, since ownedActivation is then null; the argument must
     * not be null.
     */
    public boolean owns(UUID activation) { return activation.equals(ownedActivation); }

    /** Returns why speech cannot be sent right now, or null when it can. */
    public String unavailable() {
        // Checks run in order and the first failing reason is returned.
        if (client.getServerInfo().isEmpty() || !client.getUdpClientManager().isConnected()) return "Connect to a server with Plasmo Voice first";
        if (client.getConfig().getVoice().getDisabled().value()) return "Plasmo Voice is disabled";
        if (client.getConfig().getVoice().getMicrophoneDisabled().value()) return "Your Plasmo Voice microphone is muted";
        if (client.getAudioCapture().isServerMuted()) return "The server has muted your voice";
        Optional<ClientActivation> activation = client.getActivationManager().getActivationById(VoiceActivation.PROXIMITY_ID);
        return activation.isEmpty() || activation.get().isDisabled() ? "Proximity voice is unavailable or disabled" : null;
    }

    public void play(PcmAudio audio, int repeat, BooleanSupplier cancelled, IntConsumer remaining) throws Exception {
        String problem = unavailable(); if (problem != null) throw new IOException(problem);
        ServerInfo server = client.getServerInfo().orElseThrow(); ServerConnection connection = client.getServerConnection().orElseThrow();
        UdpClient udp = client.getUdpClientManager().getClient().orElseThrow();
        ClientActivation activation = client.getActivationManager().getActivationById(VoiceActivation.PROXIMITY_ID).orElseThrow();
        VoiceCaptureAccessor capture = (VoiceCaptureAccessor) client.getAudioCapture();
        int rate = (int) server.getVoiceInfo().createFormat(false).getSampleRate(), frameSize = server.getVoiceInfo().getFrameSize();
        // A null encoder means frames are sent as raw little-endian PCM.
        short[] samples = audio.resample(rate); AudioEncoder encoder = server.getVoiceInfo().getCaptureInfo().getEncoderInfo() == null ? null : server.createOpusEncoder(false);
        // Set before the try so the finally always clears it.
        boolean sent = false, monitorFailed = false; ownedActivation = activation.getId();
        try {
            long deadline = System.nanoTime();
            // repeat 0 plays once and repeat 2 plays three times.
            for (int play = 0; play <= repeat; play++) {
                for (int offset = 0; offset < samples.length; offset += frameSize) {
                    if (cancelled.getAsBoolean() || Thread.currentThread().isInterrupted()) return;
                    // Identity comparison catches a reconnect even when it is to the same server.
                    if (client.getServerInfo().orElse(null) != server || client.getServerConnection().orElse(null) != connection)
                        throw new IOException("Voice connection changed; speech cancelled");
                    problem = unavailable(); if (problem != null) throw new IOException(problem);
                    // The last frame is zero-padded, e.g. 1000 samples with frameSize 960 leave a
                    // final frame of 40 samples and 920 zeros.
                    short[] frame = new short[frameSize]; System.arraycopy(samples, offset, frame, 0, Math.min(frameSize, samples.length - offset));
                    byte[] data = encoder == null ? PcmAudio.bytes(frame) : encoder.encode(frame);
                    if (server.getEncryption().isPresent()) data = server.getEncryption().get().encrypt(data);
                    udp.sendPacket(new PlayerAudioPacket(capture.elmevex$nextSequence(activation), data, activation.getId(), (short) activation.getDistance(), false));
                    sent = true;
                    // If the echo fails once, it stays off for the rest of play and the notice is
                    // sent once; sending to the server continues.
                    if (!monitorFailed && !cancelled.getAsBoolean()) {
                        try { monitorFrame(frame); }
                        catch (Exception e) {
                            monitorFailed = true; stopLocalPlayback();
                            notice.accept("Could not play your speech locally. Check the Plasmo Voice output device. Other players still receive it.");
                        }
                    }
                    // Pace frames at 20 ms; resync if more than 100 ms behind
                    deadline += 20_000_000L; long wait = deadline - System.nanoTime();
                    // If a send runs 130 ms late, wait is -110 ms and pacing restarts from now
                    // instead of bursting to catch up. Lags within 100 ms are absorbed by sending
                    // without parking until back on schedule.
                    if (wait > 0) LockSupport.parkNanos(wait);
                    else if (wait < -100_000_000L) deadline = System.nanoTime();
                }
                // Reports passes left after every pass but the last, e.g. repeat 2 reports 1 then
                // 0.
                if (play < repeat) remaining.accept(repeat - play - 1);
            }
            // Reached only when all passes finish; a cancel returns before this and skips the
            // drain.
            drainMonitor(cancelled);
        } finally {
            try {
                // The end packet goes only if a frame was sent and the connection is still the one
                // that carried it.
                if (sent && client.getServerConnection().orElse(null) == connection)
                    connection.sendPacket(new PlayerAudioEndPacket(capture.elmevex$nextSequence(activation), activation.getId(), (short) activation.getDistance()));
            } finally {
                // Nested finally blocks make sure the echo stops, the activation is released and
                // the encoder closes even if sending the end packet throws.
                try { stopLocalPlayback(); }
                finally { ownedActivation = null; if (encoder != null) encoder.close(); }
            }
        }
    }
}
