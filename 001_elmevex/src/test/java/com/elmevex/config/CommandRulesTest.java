package com.elmevex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elmevex.config.CommandRules.Match;
import com.elmevex.config.CommandRules.Rule;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CommandRulesTest {
    private static final Map<String, Rule> WHITELIST = Map.of("msg", new Rule(1, true), "l", new Rule(0, false), "both", new Rule(0, false));
    private static final Set<String> BLACKLIST = Set.of("both", "login");

    private static Optional<Match> match(String input, boolean ignoreCommands) {
        return CommandRules.match(input, ignoreCommands, WHITELIST, BLACKLIST);
    }

    @Test
    void plainChatSpeaksItsStrippedTextAndBlankSpeaksNothing() {
        assertEquals(Optional.of(new Match("hello there", false)), match("  hello there ", true));
        assertEquals(Optional.empty(), match("   ", false));
    }

    @Test
    void whitelistSkipsArgumentsAndCarriesSuppression() {
        assertEquals(Optional.of(new Match("hello you", true)), match("/MSG Alex  hello you", true));
        assertEquals(Optional.empty(), match("/msg Alex", true));
        assertEquals(Optional.of(new Match("hi", false)), match("/l hi", true));
    }

    @Test
    void blacklistWinsAndUnlistedNamesFollowIgnoreCommands() {
        assertEquals(Optional.empty(), match("/both hi", false));
        assertEquals(Optional.empty(), match("/login secret", false));
        assertEquals(Optional.empty(), match("/list all", true));
        assertEquals(Optional.of(new Match("all of it", false)), match("/list all of it", false));
    }
}
