/*
 * Tests PiperStore saving and loading, and the range checks in PiperSettings. A saved snapshot
 * reads back equal from a new store on the same file. A malformed file gives defaults plus a load
 * error that stays until a valid save. Refused values throw IllegalArgumentException with a
 * readable message.
 */
package com.elmevex.config;

import static com.elmevex.config.PiperSettings.Parameter.PAUSE;
import static com.elmevex.config.PiperSettings.Parameter.SPEED;
import static com.elmevex.config.PiperSettings.Parameter.TIMING;
import static com.elmevex.config.PiperSettings.Parameter.VARIATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class PiperStoreTest {
    @TempDir
    Path dir;

    @Test
    void savedSettingsReadBackTheSameAfterARestart() throws IOException {
        // The test does not create the elmevex subfolder, so making it is left to the store.
        Path file = dir.resolve("elmevex/piper.json");
        PiperStore store = new PiperStore(file);
        assertEquals(PiperSettings.defaults(), store.snapshot());
        // The executable path has spaces around it, and the snapshot no longer has them after the
        // save.
        store.save(PiperSettings.defaults().withPaths(" /opt/piper ", "/v/a.onnx", "/data", "").withSpeaker(3)
                .with(SPEED, 0.25).with(VARIATION, 2).with(TIMING, 0).with(PAUSE, 5).withPauses(Map.of("ə", 0.1)));
        assertEquals("/opt/piper", store.snapshot().executable());
        PiperStore restarted = new PiperStore(file);
        assertEquals(store.snapshot(), restarted.snapshot());
        assertNull(restarted.loadError());
    }

    @Test
    void aBrokenFileGivesDefaultsAndAnErrorUntilAGoodSave() throws IOException {
        Path file = dir.resolve("piper.json");
        // The file stops in the middle of an object, so it is not valid JSON.
        Files.writeString(file, "{\"lengthScale\": ");
        PiperStore store = new PiperStore(file);
        assertEquals(PiperSettings.defaults(), store.snapshot());
        assertNotNull(store.loadError());
        // Speaker -1 is refused, and the failed save leaves the load error in place.
        assertThrows(IllegalArgumentException.class, () -> store.save(new PiperSettings("", "", "", "", -1, 1, 0.667, 0.333, 0.2, Map.of())));
        assertNotNull(store.loadError());
        // A valid save clears the load error, and a fresh store reads what it wrote.
        store.save(PiperSettings.defaults().withSpeaker(1));
        assertNull(store.loadError());
        assertEquals(1, new PiperStore(file).snapshot().speaker());
    }

    @Test
    void rangeChecksGiveReadableMessages() {
        PiperSettings s = PiperSettings.defaults();
        // NaN is refused with the same range message as any out-of-range number.
        assertEquals("Voice variation must be from 0 to 2", refused(() -> s.with(VARIATION, Double.NaN)));
        assertEquals("Speaker ID must be 0 or higher", refused(() -> s.withSpeaker(-1)));
        assertEquals("Phoneme pause keys must be single characters, not \"ab\"", refused(() -> s.withPauses(Map.of("ab", 0.1))));
    }

    private static String refused(Executable change) {
        return assertThrows(IllegalArgumentException.class, change).getMessage();
    }
}
