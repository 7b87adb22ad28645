/*
 * Keeps the command whitelist (name -> rule) and blacklist (names) in config/elmevex/commands.json
 * and writes the file after every change. Names are stored lower-case without the slash. Adding a
 * name to one list takes it off the other. Bad input gives an IllegalArgumentException whose
 * message a player can read; a file that cannot be read makes the constructor throw.
 */
package com.elmevex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RuleStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The file's layout: {"whitelist": {"msg": {"skipArguments": 1, ...}}, "blacklist": ["login"]}.
     */
    private record Data(Map<String, CommandRules.Rule> whitelist, Set<String> blacklist) {}

    private final Path file;
    private final Map<String, CommandRules.Rule> whitelist = new LinkedHashMap<>();
    private final Set<String> blacklist = new LinkedHashSet<>();

    /**
     * A missing file means empty lists. Every stored entry passes the same checks as put, so a
     * hand-edited file cannot smuggle in names the matcher would never find.
     */
    public RuleStore(Path file) throws IOException {
        this.file = file;
        if (!Files.exists(file)) return;
        try {
            Data data = GSON.fromJson(Files.readString(file), Data.class);
            if (data == null) throw new IllegalArgumentException("the file is empty");
            if (data.whitelist() != null) data.whitelist().forEach((name, rule) -> {
                if (rule == null) throw new IllegalArgumentException("/" + name + " has no rule");
                whitelist.put(checkName(name), checkRule(rule));
            });
            if (data.blacklist() != null) data.blacklist().forEach(name -> blacklist.add(checkName(name)));
        } catch (JsonParseException | IllegalArgumentException exception) {
            throw new IOException("Broken command rules file " + file + ": " + exception.getMessage(), exception);
        }
    }

    public Map<String, CommandRules.Rule> whitelist() {
        return Collections.unmodifiableMap(whitelist);
    }

    public Set<String> blacklist() {
        return Collections.unmodifiableSet(blacklist);
    }

    public void put(String name, CommandRules.Rule rule) throws IOException {
        String key = checkName(name);
        checkRule(rule);
        blacklist.remove(key);
        whitelist.put(key, rule);
        save();
    }

    public void blacklist(String name) throws IOException {
        String key = checkName(name);
        whitelist.remove(key);
        blacklist.add(key);
        save();
    }

    public void remove(String name, boolean fromBlacklist) throws IOException {
        String key = checkName(name);
        if (fromBlacklist) blacklist.remove(key);
        else whitelist.remove(key);
        save();
    }

    private void save() throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, GSON.toJson(new Data(whitelist, blacklist)));
    }

    /**
     * Strips the name and an optional leading slash and lower-cases it: " /MSG" becomes "msg".
     */
    private static String checkName(String name) {
        String key = name.strip();
        if (key.startsWith("/")) key = key.substring(1);
        if (key.isEmpty()) throw new IllegalArgumentException("Enter a command name");
        if (key.chars().anyMatch(Character::isWhitespace))
            throw new IllegalArgumentException("Command names cannot contain spaces");
        if (key.length() > 128) throw new IllegalArgumentException("Command names can be at most 128 characters");
        return key.toLowerCase(Locale.ROOT);
    }

    private static CommandRules.Rule checkRule(CommandRules.Rule rule) {
        if (rule.skipArguments() < 0 || rule.skipArguments() > 100)
            throw new IllegalArgumentException("Skip must be a number from 0 to 100");
        return rule;
    }
}
