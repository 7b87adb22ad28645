/*
 * piperworker on its own: runs Main in a child JVM as the mod does (model, config, WAV and
 * five speech options as arguments, text on stdin) with an empty .onnx and a real English
 * .onnx.json, and checks the WAV it writes and the exit code and message of the errors.
 */
package com.elmevex.piperworker;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path dir;

    private record Result(int code, String error) {}

    /**
     * Starts Main in a new JVM from this JVM's java.home with the test classpath and discards
     * stdout. It writes the text and closes stdin so the worker sees end of input, then reads
     * stderr to its end before waiting, so a full error pipe cannot stall the child.
     */
    private Result run(String text, String... args) throws Exception {
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).redirectOutput(Redirect.DISCARD).start();
        try (var in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        var error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Result(process.waitFor(), error);
    }

    private String[] voice(String modelName) throws Exception {
        // createFile throws if voice.onnx already exists, so this may be called only once per
        // test. modelName lets a caller pass a model path other than the file made here.
        Files.createFile(dir.resolve("voice.onnx"));
        Files.writeString(dir.resolve("voice.onnx.json"), """
                {"audio": {"sample_rate": 22050}, "phoneme_type": "espeak", "num_speakers": 1,
                 "inference": {"noise_scale": 0.667, "length_scale": 1, "noise_w": 0.8}}""");
        // Model, config and output WAV come first, then the five speech options as strings.
        return new String[] {dir.resolve(modelName).toString(), dir.resolve("voice.onnx.json").toString(),
                dir.resolve("out.wav").toString(), "0", "1", "0.667", "0.8", "0.2"};
    }

    @Test
    void writesMonoWavOfTheText() throws Exception {
        var result = run("Hello there. How are you today?", voice("voice.onnx"));
        assertEquals(0, result.code(), result.error());

        var file = AudioSystem.getAudioFileFormat(dir.resolve("out.wav").toFile());
        assertEquals(22050f, file.getFormat().getSampleRate());
        assertEquals(16, file.getFormat().getSampleSizeInBits());
        assertEquals(1, file.getFormat().getChannels());
        // At 22050 Hz, more than 22050 frames is more than one second of audio.
        assertTrue(file.getFrameLength() > 22050, "more than a second of speech");
    }

    @Test
    void failsWithMessage() throws Exception {
        var args = voice("voice.onnx");
        // Text made only of whitespace is refused with exit code 1.
        var blank = run("  \n", args);
        assertEquals(1, blank.code());
        assertTrue(blank.error().contains("Speech must contain"), blank.error());

        // Three arguments instead of eight is refused with exit code 1.
        var wrongCount = run("Hello.", args[0], args[1], args[2]);
        assertEquals(1, wrongCount.code());
        assertTrue(wrongCount.error().contains("Expected model, config, WAV"), wrongCount.error());
    }
}
