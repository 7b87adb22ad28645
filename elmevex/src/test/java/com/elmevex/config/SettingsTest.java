/*
 * Saves options through one Settings and reads them back through a fresh one on the same game
 * directory, then overwrites settings.json with a non-numeric speed and expects the default
 * snapshot.
 */
package com.elmevex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir
    Path dir;

    @Test
    void optionsSurviveARestartAndABrokenFileGivesDefaults() throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        try {
            Settings settings = new Settings(null, null);
            settings.voiceOnly.set(true);
            settings.target.set(1);
            settings.speed.set(300);
            Settings restarted = new Settings(null, null);
            // Target 1 appears as "de" and speed 300 as the fourth field; voiceOnly is checked on
            // its own below.
            assertEquals(new FastHubOptions.SpeechSettings("en", "de", 0, 300, 50), restarted.snapshot());
            assertTrue(restarted.voiceOnly.value());

            Files.writeString(dir.resolve("config/elmevex/settings.json"), "{\"speed\": \"fast\"}");
            assertEquals(new FastHubOptions.SpeechSettings("en", "en", 0, 175, 50), new Settings(null, null).snapshot());
        } finally {
            System.clearProperty("fabric.gameDir");
        }
    }
}
