/*
 * Decides what a chat line or command says aloud. Plain chat speaks its stripped text. A command
 * "/name args…" is looked up by its exact, lower-cased name: the blacklist wins and speaks
 * nothing; a whitelisted name speaks the words left after skipping its rule's leading arguments
 * and carries the rule's voice-only suppression; a name on neither list speaks nothing while
 * Ignore commands is on, else all its arguments. Blank speech always matches nothing.
 */
package com.elmevex.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CommandRules {
    public record Rule(int skipArguments, boolean suppressInVoiceOnly) {}

    /**
     * suppressCommand is true only for a whitelisted command whose rule hides it in voice-only
     * mode.
     */
    public record Match(String speech, boolean suppressCommand) {}

    private CommandRules() {}

    /**
     * The map and set keys are lower-case command names without the slash.
     */
    public static Optional<Match> match(String input, boolean ignoreCommands,
                                         Map<String, Rule> whitelist, Set<String> blacklist) {
        String text = input.strip();
        if (!text.startsWith("/")) return speak(text, false);

        // words[0] is the name; for "/msg Alex hi" the words are msg, Alex, hi.
        String[] words = text.substring(1).split("\\s+");
        String name = words[0].toLowerCase(Locale.ROOT);
        if (blacklist.contains(name)) return Optional.empty();
        Rule rule = whitelist.get(name);
        if (rule == null && ignoreCommands) return Optional.empty();

        int first = Math.min(words.length, 1 + (rule == null ? 0 : rule.skipArguments()));
        String speech = String.join(" ", Arrays.copyOfRange(words, first, words.length));
        return speak(speech, rule != null && rule.suppressInVoiceOnly());
    }

    private static Optional<Match> speak(String speech, boolean suppressCommand) {
        return speech.isBlank() ? Optional.empty() : Optional.of(new Match(speech, suppressCommand));
    }
}
