/*
 * Tests CommandRules.match against a fixed whitelist and blacklist. Whitespace-only input gives no
 * match, and so does a whitelisted command whose skipped arguments use up all the text. Command
 * names match regardless of case, and a name on both lists is refused.
 */
package com.elmevex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmevex.config.CommandRules.Match;
import com.elmevex.config.CommandRules.Rule;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandRulesTest {
    private static final Map<String, Rule> WHITELIST = Map.of("msg", new Rule(1, true), "both", new Rule(0, false));
    private static final Set<String> BLACKLIST = Set.of("both");

    private static Optional<Match> match(String input, boolean ignoreCommands) {
        return CommandRules.match(input, ignoreCommands, WHITELIST, BLACKLIST);
    }

    @Test
    void blankAndNothingLeftAfterSkippingSpeakNothing() {
        assertEquals(Optional.empty(), match("   ", false));
        assertEquals(Optional.empty(), match("/msg Alex", true));
    }

    @Test
    void namesIgnoreCaseAndTheBlacklistWins() {
        // With a skip of one, "Alex" is dropped, and the words after the double space come back as
        // "hello you".
        assertEquals(Optional.of(new Match("hello you", true)), match("/MSG Alex  hello you", true));
        assertEquals(Optional.empty(), match("/both hi", false));
    }
}
