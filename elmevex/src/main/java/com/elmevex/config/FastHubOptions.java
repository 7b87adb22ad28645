/*
 * The languages offered for speaking and translating, and the speech options one request carries.
 * Each language is one that both FastHub.net and espeak-ng speak, named by the code both accept;
 * Settings keeps indexes into languages() and snapshot() turns them back into these codes.
 */
package com.elmevex.config;

import java.util.List;

public final class FastHubOptions {
    public record Language(String code, String name) {
        public String label() {
            return name + " (" + code + ")";
        }
    }

    /**
     * Codes are language codes; speed is espeak words per minute and pitch espeak's 0–99 pitch.
     */
    public record SpeechSettings(String language, String targetLanguage, int repeat, int speed, int pitch) {}

    private static final List<Language> LANGUAGES = List.of(
            new Language("en", "English"),
            new Language("de", "German"),
            new Language("fr", "French"),
            new Language("es", "Spanish"),
            new Language("it", "Italian"),
            new Language("pt", "Portuguese"),
            new Language("nl", "Dutch"),
            new Language("pl", "Polish"),
            new Language("ru", "Russian"),
            new Language("tr", "Turkish"),
            new Language("uk", "Ukrainian"),
            new Language("ar", "Arabic"),
            new Language("hi", "Hindi"),
            new Language("ja", "Japanese"),
            new Language("zh", "Chinese")
    );

    private FastHubOptions() {}

    public static List<Language> languages() {
        return LANGUAGES;
    }
}
