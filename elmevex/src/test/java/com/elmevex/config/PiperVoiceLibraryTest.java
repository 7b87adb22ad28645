/*
 * Tests PiperVoiceLibrary scans and Voice.select. A scan of the voices folder lists the bundled
 * voice first. It then lists each model with a readable config, including models in subfolders. A
 * model with no config, or with a broken one, becomes a problem line instead. A requested model
 * that is not already listed is added after them, carrying its error if it has one.
 */
package com.elmevex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elmevex.config.PiperVoiceLibrary.Speaker;
import com.elmevex.config.PiperVoiceLibrary.Voice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PiperVoiceLibraryTest {
    private static final List<Speaker> DEFAULT = List.of(new Speaker(0, "Default speaker"));

    @TempDir
    Path dir;

    /**
     * Creates an empty model file and writes its config to the model's name plus ".json", making
     * any folders it needs.
     */
    private static Path voice(Path model, String config) throws Exception {
        Files.createDirectories(model.getParent());
        Files.createFile(model);
        Files.writeString(model.resolveSibling(model.getFileName() + ".json"), config);
        return model;
    }

    @Test
    void scanFindsVoicesInSubfoldersListsProblemsAndKeepsTheRequestedModel() throws Exception {
        Path voices = dir.resolve("voices");
        PiperVoiceLibrary library = new PiperVoiceLibrary(voices);
        library.prepareDirectory();
        // The label joins the language's English name and code, the dataset and the quality. The
        // speakers come out ordered by ID, so "a" with 0 comes before "b" with 2, each shown as
        // its name with the ID in brackets.
        Path multi = voice(voices.resolve("sub/multi.onnx"), "{\"language\": {\"code\": \"de_DE\", \"name_english\": \"German\"},"
                + " \"dataset\": \"thorsten\", \"audio\": {\"quality\": \"low\"}, \"speaker_id_map\": {\"b\": 2, \"a\": 0}}");
        // An empty config falls back to the file name as the label and to a single default speaker
        // 0.
        Path plain = voice(voices.resolve("plain.onnx"), "{}");
        Path lonely = Files.createFile(voices.resolve("lonely.onnx"));
        voice(voices.resolve("broken.onnx"), "{");
        Path outside = voice(dir.resolve("outside.onnx"), "{\"language\": {\"code\": \"en_GB\"}}");

        PiperVoiceLibrary.Scan scan = library.scanAsync("").get();
        List<Voice> found = List.of(PiperVoiceLibrary.bundled(),
                new Voice(multi.toString(), "German (de_DE) · thorsten · low", List.of(new Speaker(0, "a (0)"), new Speaker(2, "b (2)")), null),
                new Voice(plain.toString(), "plain.onnx", DEFAULT, null));
        assertEquals(found, scan.voices());
        // Only the first 32 characters of the broken config's problem are compared, since the
        // parser's own message follows them.
        assertEquals(List.of("broken.onnx: unreadable config: ", "lonely.onnx: no matching .onnx.json"),
                scan.problems().stream().sorted().map(p -> p.startsWith("broken") ? p.substring(0, 32) : p).toList());

        // The requested path reaches the already listed plain.onnx by way of "sub/..", so no extra
        // entry is added.
        assertEquals(found, library.scanAsync(voices.resolve("sub/../plain.onnx").toString()).get().voices());
        // A requested model outside the folder is added as a fourth entry. When the config gives
        // no English name, it is labelled by the language code alone.
        assertEquals(new Voice(outside.toString(), "en_GB", DEFAULT, null), library.scanAsync(outside.toString()).get().voices().get(3));
        Voice noConfig = library.scanAsync(lonely.toString()).get().voices().get(3);
        assertEquals("Voice config not found: " + lonely + ".json", noConfig.error());
        // A model that does not exist is still listed, marked unavailable and given an error.
        Voice gone = library.scanAsync(dir.resolve("gone.onnx").toString()).get().voices().get(3);
        assertFalse(gone.available());
        assertEquals("Voice model not found: " + dir.resolve("gone.onnx"), gone.error());
        library.close();
    }

    @Test
    void selectTakesTheFirstSpeaker() {
        // select keeps the executable and the espeak data but sets the model path, and it replaces
        // speaker 5 with 3, the voice's first speaker.
        PiperSettings current = PiperSettings.defaults().withPaths("piper", "", "data", "").withSpeaker(5);
        Voice voice = new Voice("m.onnx", "M", List.of(new Speaker(3, "c (3)"), new Speaker(4, "d (4)")), null);
        assertEquals(PiperSettings.defaults().withPaths("piper", "m.onnx", "data", "").withSpeaker(3), voice.select(current));
    }
}
