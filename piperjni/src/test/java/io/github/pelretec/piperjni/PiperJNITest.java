/*
 * piperjni as a library: loads the native library (the JNI code over the stand-in engine)
 * from the classpath with its bundled eSpeak data, reads the version, loads a voice, turns text into
 * audio as one array and streamed, and closes the voice; plus the load errors and the options that
 * shape the audio. The voice is an empty .onnx with a real English .onnx.json.
 */
package io.github.pelretec.piperjni;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiperJNITest {

    private static final String TEXT = "Hello there. How are you today?";

    @TempDir
    static Path dir;
    static Path model, config;

    @BeforeAll
    static void voice() throws IOException {
        PiperJNI.loadLibrary();
        model = Files.createFile(dir.resolve("en_US-test-medium.onnx"));
        config = Files.writeString(dir.resolve("en_US-test-medium.onnx.json"), """
                {"audio": {"sample_rate": 22050}, "espeak": {"voice": "en-us"}, "phoneme_type": "espeak",
                 "inference": {"noise_scale": 0.667, "length_scale": 1, "noise_w": 0.8},
                 "num_speakers": 1, "speaker_id_map": {}}""");
    }

    @Test
    void speaksTextAsArrayAndStreamedUntilClosed() throws IOException {
        var voice = PiperJNI.loadVoice(model, config);

        short[] audio = voice.textToAudio(TEXT);
        int peak = 0;
        for (short sample : audio) {
            peak = Math.max(peak, Math.abs(sample));
        }
        assertTrue(peak > 10000, "audible");

        List<short[]> chunks = new ArrayList<>();
        voice.textToAudio(TEXT, chunks::add);
        assertEquals(3, chunks.size(), "two sentences and the default silence between them");
        assertEquals(audio.length, chunks.stream().mapToInt(c -> c.length).sum());

        voice.close();
        assertThrows(IllegalStateException.class, () -> voice.textToAudio(TEXT));
    }

    @Test
    void optionsStretchSpeechAndPauseBetweenSentences() throws IOException {
        try (var voice = PiperJNI.loadVoice(model, config)) {
            var plain = voice.getOptions().withSentenceSilence(0);
            int speech = voice.textToAudio(TEXT, plain).length;
            assertEquals(speech + 11025, voice.textToAudio(TEXT, plain.withSentenceSilence(0.5f)).length);
            assertTrue(voice.textToAudio(TEXT, plain.withLengthScale(2)).length > 1.9 * speech);
        }
    }

    @Test
    void refusesABrokenConfig() throws IOException {
        var broken = Files.writeString(dir.resolve("broken.onnx.json"), "{\"audio\": {}}");
        var error = assertThrows(FileNotFoundException.class, () -> PiperJNI.loadVoice(model, broken));
        assertInstanceOf(IOException.class, error.getCause());
    }
}
