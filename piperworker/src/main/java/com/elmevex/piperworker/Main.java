/*
 * Reads up to 4,000 characters of text from standard input, synthesizes them with a Piper voice
 * through the JNI binding, and writes the result as a mono 16-bit little-endian WAV file. The
 * arguments are the model path, the config path, the output WAV path and five synthesis options.
 * Synthesized samples arrive through a callback and are collected in memory, under size and
 * duration caps, before being written out. Any failure prints to standard error and exits with
 * status 1.
 */
package com.elmevex.piperworker;

import io.github.pelretec.piperjni.PiperJNI;
import io.github.pelretec.piperjni.PiperSynthesizeOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class Main {
	public static void main(final String[] args) {
		try {
			if (args.length != 8) {
				throw new IllegalArgumentException("Expected model, config, WAV and five speech options");
			}

			// 16,005 bytes covers 4,000 characters at up to 4 UTF-8 bytes each, plus slack; longer
			// input is cut off here rather than rejected.
			final var input = System.in.readNBytes(4000 * 4 + 5);
			final var text = new String(input, StandardCharsets.UTF_8).strip();
			if (text.isBlank() || text.length() > 4000) {
				throw new IOException("Speech must contain 1–4,000 characters");
			}

			PiperJNI.loadLibrary();
			Path config = Path.of(args[1]);
			// On Windows the voice config is loaded from this worker's own copy in the temp
			// directory, deleted when the worker exits
			if (System.getProperty("os.name").startsWith("Windows")) {
				final var local = Files.createTempFile("voice-", ".json");
				local.toFile().deleteOnExit();
				Files.copy(config, local, StandardCopyOption.REPLACE_EXISTING);
				config = local;
			}
			try (final var voice = PiperJNI.loadVoice(Path.of(args[0]), config)) {
				final var options = new PiperSynthesizeOptions(
					Integer.parseInt(args[3]),
					Float.parseFloat(args[4]),
					Float.parseFloat(args[5]),
					Float.parseFloat(args[6]),
					Float.parseFloat(args[7])
				);
				final var rate = voice.getSampleRate();
				final var pcm = new ByteArrayOutputStream();
				voice.textToAudio(text, samples -> {
					final var size = pcm.size() + 2L * samples.length;
					// The size check runs before appending, so the buffer stays within both caps:
					// a WAV of at most 16 MiB with its 44-byte header, and 180 seconds of 2-byte
					// samples (at 22050 Hz that is 7,938,000 bytes).
					if (size > 16L * 1024L * 1024L - 44L || size > rate * 2L * 180L) {
						throw new IllegalStateException("Generated speech exceeds the size or duration limit");
					}
					for (final var sample : samples) {
						// The low byte is written first, which matches the little-endian
						// AudioFormat below.
						pcm.write(sample & 0xff);
						pcm.write((sample >>> 8) & 0xff);
					}
				}, options);
				if (pcm.size() == 0) {
					throw new IOException("Piper produced no audio for this text");
				}
				try (final var audio = new AudioInputStream(
					new ByteArrayInputStream(pcm.toByteArray()),
					new AudioFormat(rate, 16, 1, true, false),
					pcm.size() / 2
				)) {
					AudioSystem.write(audio, AudioFileFormat.Type.WAVE, Path.of(args[2]).toFile());
				}
			}
		} catch (final Throwable error) {
			// Throwable is caught, so link errors from loading the native library also end in this
			// message and exit code 1.
			System.err.println("Piper 1.8 worker: " + error);
			if (error.getCause() != null) {
				System.err.println("Cause: " + error.getCause());
			}
			System.exit(1);
		}
	}
}
