/*
 * Encodes PcmAudio to MP3 by feeding its little-endian byte form to a LAME encoder one
 * PCM-buffer-sized chunk at a time, then flushing the encoder's tail. The interrupt flag is
 * checked between chunks so a cancelled task stops early, and the encoder is closed on every path.
 */
package com.elmevex.audio;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.CancellationException;

import javax.sound.sampled.AudioFormat;

/**
 * Encodes signed 16-bit mono PCM audio to MP3 bytes.
 * Stops with a CancellationException when the calling thread is interrupted.
 */
public final class Mp3Export {
    private Mp3Export() {}

    public static byte[] encode(PcmAudio audio) {
        // The input format states the audio's own rate, 16 bits, one channel, signed and
        // little-endian, which is the layout PcmAudio.bytes produces.
        LameEncoder encoder = new LameEncoder(new AudioFormat(audio.sampleRate(), 16, 1, true, false),
                64, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_HIGH, false);
        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            // One output buffer, sized by the encoder, is reused for every chunk and for the final
            // flush.
            byte[] pcm = PcmAudio.bytes(audio.samples()), buffer = new byte[encoder.getMP3BufferSize()];
            for (int offset = 0; offset < pcm.length; offset += encoder.getPCMBufferSize()) {
                if (Thread.currentThread().isInterrupted()) throw new CancellationException();
                // The last chunk may be shorter than the encoder's PCM buffer size.
                int length = Math.min(encoder.getPCMBufferSize(), pcm.length - offset);
                int encoded = encoder.encodeBuffer(pcm, offset, length, buffer);
                result.write(buffer, 0, encoded);
            }
            // encodeFinish emits frames the encoder still holds; without it the end of the audio
            // would be missing.
            int encoded = encoder.encodeFinish(buffer);
            result.write(buffer, 0, encoded);
            return result.toByteArray();
        } catch (IOException e) {
            // Wrapped as unchecked so encode declares no checked exceptions.
            throw new UncheckedIOException(e);
        } finally { encoder.close(); }
    }
}
