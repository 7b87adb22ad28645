/*
 * Holds mono 16-bit samples with their rate and converts them to and from MP3, WAV and raw bytes.
 * Both decoders reject audio longer than three minutes at its own rate, and both fail with
 * IOException rather than returning empty audio. resample adapts the samples to another rate by
 * linear interpolation. bytes gives the little-endian form that wav and the MP3 encoder consume.
 */
package com.elmevex.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/** 16-bit mono PCM samples together with their sample rate. */
public record PcmAudio(short[] samples, int sampleRate) {
    /**
     * Decodes frame by frame and requires every frame to keep the first frame's sample rate.
     */
    public static PcmAudio decodeMp3(byte[] bytes) throws IOException {
        Bitstream stream = new Bitstream(new ByteArrayInputStream(bytes));
        Decoder decoder = new Decoder();
        // Starts with room for 48000 samples and grows as frames arrive.
        short[] output = new short[48_000]; int size = 0, rate = 0;
        try {
            for (Header header; (header = stream.readFrame()) != null;) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, stream);
                if (rate != 0 && rate != buffer.getSampleFrequency()) throw new IOException("Changing MP3 sample rate");
                rate = buffer.getSampleFrequency();
                // The buffer length counts interleaved values, so dividing by the channel count
                // gives samples per channel.
                int channels = buffer.getChannelCount(), length = buffer.getBufferLength() / channels;
                // The limit is in mono samples, e.g. 7,938,000 at 44100 Hz.
                if (size + length > rate * 180) throw new IOException("Speech exceeds three minutes");
                // Grows to double the size, or to the exact need if a frame is larger than that.
                if (size + length > output.length) output = Arrays.copyOf(output, Math.max(output.length * 2, size + length));
                // Downmix interleaved channels to mono by averaging
                for (int i = 0; i < length; i++) {
                    // Stereo values 1000 and -3000 sum to -2000 and average to -1000. Integer
                    // division truncates toward zero.
                    int sum = 0; for (int c = 0; c < channels; c++) sum += buffer.getBuffer()[i * channels + c];
                    output[size++] = (short) (sum / channels);
                }
                // Each frame must be closed before readFrame can return the next one.
                stream.closeFrame();
            }
            // Input with no decodable frames ends here rather than yielding empty audio.
            if (size == 0) throw new IOException("FastHub did not return playable MP3 audio");
            return new PcmAudio(Arrays.copyOf(output, size), rate);
        } catch (JavaLayerException e) { throw new IOException("Cannot decode FastHub MP3", e); }
        finally { try { stream.close(); } catch (BitstreamException ignored) {} }
    }
    public static PcmAudio decodeWav(byte[] bytes) throws IOException {
        try (AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            AudioFormat format = input.getFormat();
            if (format.getChannels() != 1 || format.getSampleSizeInBits() != 16 || format.isBigEndian()
                    || !format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
                throw new IOException("Expected 16-bit mono PCM speech WAV");
            int rate = (int) format.getSampleRate();
            if (rate <= 0 || rate > 192_000) throw new IOException("Invalid speech sample rate");
            // Reading at most limit + 2 bytes finds oversize input without loading all of it. At
            // 16000 Hz the limit is 5,760,000 bytes, so a full read of 5,760,002 means the speech
            // is too long.
            int limit = rate * 180 * 2; byte[] raw = input.readNBytes(limit + 2);
            // An odd byte count would leave half a sample.
            if (raw.length == 0 || raw.length > limit || raw.length % 2 != 0) throw new IOException("Speech is empty or exceeds three minutes");
            short[] samples = new short[raw.length / 2];
            // The low byte is masked to 0..255 and the high byte keeps its sign, so 0x34 then 0xFF
            // gives -204.
            for (int i = 0; i < samples.length; i++) samples[i] = (short) ((raw[i * 2] & 0xff) | (raw[i * 2 + 1] << 8));
            return new PcmAudio(samples, rate);
        } catch (UnsupportedAudioFileException e) { throw new IOException("Cannot decode speech WAV", e); }
    }
    /** Linear-interpolation resampling to the given rate. */
    public short[] resample(int targetRate) {
        // Returns a copy even when no conversion is needed, so callers never hold the record's own
        // array.
        if (targetRate == sampleRate) return samples.clone();
        // The long product avoids int overflow. Three samples going from 8000 to 16000 Hz give 6
        // outputs, and output 1 lands at position 0.5, halfway between the first two inputs.
        int count = (int) ((long) samples.length * targetRate / sampleRate); short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            double position = (double) i * sampleRate / targetRate;
            // Both indices are clamped, so positions past the last input repeat the last sample.
            int a = Math.min((int) position, samples.length - 1), b = Math.min(a + 1, samples.length - 1);
            out[i] = (short) Math.round(samples[a] + (samples[b] - samples[a]) * (position - a));
        }
        return out;
    }
    /** Little-endian 16-bit byte form of the samples. */
    public static byte[] bytes(short[] samples) {
        byte[] bytes = new byte[samples.length * 2];
        // The cast keeps the low 8 bits, and the shift by 8 gives the high byte.
        for (int i = 0; i < samples.length; i++) { bytes[2*i] = (byte) samples[i]; bytes[2*i+1] = (byte) (samples[i] >> 8); }
        return bytes;
    }
    public static byte[] wav(short[] samples, AudioFormat format) throws IOException {
        byte[] raw = bytes(samples);
        // The frame count is samples divided by channels. The bytes are written as-is, so they
        // must already match the layout format describes.
        try (AudioInputStream input = new AudioInputStream(new ByteArrayInputStream(raw), format, samples.length / format.getChannels());
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            AudioSystem.write(input, AudioFileFormat.Type.WAVE, output);
            return output.toByteArray();
        }
    }
}
