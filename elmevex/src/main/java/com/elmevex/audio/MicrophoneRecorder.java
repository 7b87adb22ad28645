/*
 * Records a 4- or 8-second microphone clip from capture events and hands it back as WAV bytes
 * through a future. start arms a pending future and resets the buffer. capture, fed each capture
 * event, sizes the buffer from the first event's device format, appends samples until it is full,
 * then completes the future. cancel or a format change aborts the clip. All state is guarded by
 * the instance monitor, and a timeout five seconds past the clip length clears it if audio stops
 * arriving.
 */
package com.elmevex.audio;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import su.plo.voice.api.client.event.audio.capture.AudioCaptureEvent;

/** Captures a fixed-length microphone segment and completes it as WAV bytes. */
public final class MicrophoneRecorder {
    /**
     * Non-null only while a clip is being recorded; capture ignores events while it is null, so
     * only one recording runs at a time.
     */
    private CompletableFuture<byte[]> pending;
    private short[] samples; private int position, seconds; private AudioFormat format;

    public synchronized CompletableFuture<byte[]> start(int seconds) {
        if (pending != null) throw new IllegalStateException("Already recording");
        if (seconds != 4 && seconds != 8) throw new IllegalArgumentException("Choose 4 or 8 seconds");
        this.seconds = seconds; position = 0; samples = null; format = null;
        CompletableFuture<byte[]> future = new CompletableFuture<>(); pending = future;
        // An 8-second clip times out after 13 s. The identity check keeps a late completion of an
        // older future from clearing state that belongs to a newer recording.
        future.orTimeout(seconds + 5L, TimeUnit.SECONDS).whenComplete((result, error) -> {
            synchronized (this) { if (pending == future) { pending = null; samples = null; } }
        });
        return future;
    }

    public synchronized void capture(AudioCaptureEvent event) {
        if (pending == null) return;
        event.setFlushActivations(true);
        AudioFormat current = event.getDevice().getFormat();
        if (format == null) {
            format = current;
            // The length counts interleaved values, e.g. 48000 Hz stereo for 4 s gives 384000
            // shorts.
            samples = new short[(int) (format.getSampleRate() * format.getChannels() * seconds)];
        }
        // A mid-clip device format change cancels the clip instead of mixing two formats in one
        // buffer.
        if (!format.matches(current)) { cancel(); return; }
        // Samples past the buffer end are dropped, so the clip is exactly the requested length.
        int count = Math.min(samples.length - position, event.getSamples().length);
        System.arraycopy(event.getSamples(), 0, samples, position, count); position += count;
        if (position == samples.length) {
            // pending is cleared before completing, so the completion callback's identity check
            // fails and leaves state to this method.
            CompletableFuture<byte[]> result = pending; pending = null;
            try { result.complete(PcmAudio.wav(samples, format)); }
            catch (IOException e) { result.completeExceptionally(e); }
            samples = null;
        }
    }

    public synchronized void cancel() {
        if (pending != null) { CompletableFuture<byte[]> future = pending; pending = null; samples = null; future.cancel(false); }
    }
}
