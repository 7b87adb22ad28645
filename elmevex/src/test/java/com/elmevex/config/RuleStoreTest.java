/*
 * Tests RuleStore. Whitelist and blacklist changes persist to the JSON file and survive a new
 * store. Putting a name on one list takes it off the other. Names are trimmed, lowercased and lose
 * a leading slash. Bad names and skip counts are refused without writing the file. A malformed or
 * out-of-range file makes the constructor throw IOException.
 */
package com.elmevex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elmevex.config.CommandRules.Rule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuleStoreTest {
    @TempDir
    Path dir;

    @Test
    void changesSurviveARestartAndTheListsExcludeEachOther() throws IOException {
        Path file = dir.resolve("elmevex/commands.json");
        RuleStore store = new RuleStore(file);
        // " /MSG " is stored as "msg", without the spaces, the slash or the capitals.
        store.put(" /MSG ", new Rule(1, true));
        store.put("local", new Rule(0, false));
        // Blacklisting "/Local" takes "local" off the whitelist, and the later put of "login"
        // takes it off the blacklist. The remove with false then drops login from the whitelist,
        // leaving msg whitelisted and local blacklisted.
        store.blacklist("/Local");
        store.blacklist("login");
        store.put("login", new Rule(2, false));
        store.remove("login", false);

        RuleStore restarted = new RuleStore(file);
        assertEquals(Map.of("msg", new Rule(1, true)), restarted.whitelist());
        assertEquals(Set.of("local"), restarted.blacklist());
        restarted.remove("local", true);
        assertEquals(Set.of(), new RuleStore(file).blacklist());
    }

    @Test
    void putRejectsBadNamesAndSkipCountsReadably() throws IOException {
        Path file = dir.resolve("commands.json");
        RuleStore store = new RuleStore(file);
        // " / " is empty once it is trimmed and the slash is dropped.
        assertEquals("Enter a command name", refused(store, " / ", 0));
        assertEquals("Command names cannot contain spaces", refused(store, "msg Alex", 0));
        assertEquals("Command names can be at most 128 characters", refused(store, "x".repeat(129), 0));
        assertEquals("Skip must be a number from 0 to 100", refused(store, "msg", 101));
        assertEquals("Skip must be a number from 0 to 100", refused(store, "msg", -1));
        // None of the refused puts created the file.
        assertFalse(Files.exists(file));
        // The length limit counts the name without its slash, so 128 x's after "/" are accepted,
        // and 100 is the highest skip allowed.
        store.put("/" + "x".repeat(128), new Rule(100, false));
        assertEquals(Set.of("x".repeat(128)), new RuleStore(file).whitelist().keySet());
    }

    private static String refused(RuleStore store, String name, int skip) {
        return assertThrows(IllegalArgumentException.class, () -> store.put(name, new Rule(skip, false))).getMessage();
    }

    @Test
    void aBrokenFileMakesTheConstructorThrow() throws IOException {
        Path file = dir.resolve("commands.json");
        Files.writeString(file, "{\"whitelist\": [");
        assertThrows(IOException.class, () -> new RuleStore(file));
        // This is valid JSON, but skipArguments 500 is out of range, so the constructor still
        // throws, and the message ends with the allowed range.
        Files.writeString(file, "{\"whitelist\": {\"msg\": {\"skipArguments\": 500}}}");
        assertTrue(assertThrows(IOException.class, () -> new RuleStore(file)).getMessage().endsWith("0 to 100"));
    }
}
