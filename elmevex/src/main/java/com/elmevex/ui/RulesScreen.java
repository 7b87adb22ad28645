/*
 * A panel screen that edits the command whitelist and blacklist. The form's name, skip count and
 * suppress flag are fields, so they survive the init() rebuilds. Every saving button goes through
 * change, which shows the result and rebuilds the screen so both lists redraw. Each whitelist
 * row's Edit button loads that rule back into the form.
 */
package com.elmevex.ui;

import com.elmevex.ElmeVex;
import com.elmevex.config.CommandRules;

import java.util.TreeMap;
import java.util.TreeSet;

import su.plo.lib.mod.client.gui.components.TextFieldWidget;
import su.plo.lib.mod.client.gui.screen.GuiScreen;

public final class RulesScreen extends PanelScreen {
  /**
   * Lets rule operations throw checked exceptions that change can report.
   */
  @FunctionalInterface
  private interface Action {
    void run() throws Exception;
  }

  private final ElmeVex mod = ElmeVex.INSTANCE;
  /**
   * Draft form values, kept outside the widgets so each rebuild refills them.
   */
  private String name = "", skip = "0", feedback = "Changes save immediately";
  private boolean suppress = true;
  /**
   * Kept so the Edit buttons can write into the form.
   */
  private TextFieldWidget command, arguments;

  public RulesScreen(GuiScreen parent) {
    super(parent, "ElmeVex · Command rules");
  }

  @Override
  protected void contents() {
    label("Blacklist wins. With Ignore commands ON, only the whitelist speaks.");
    label("Use exact names: /l does not match /login or /list.");
    label("Skip 0: /local hello → hello. Skip 1: /msg Alex hello → hello.");

    command = field("Command name (optional leading /)", name, 128);
    command.setResponder(value -> name = value);
    arguments = field("Leading arguments to skip (0–100)", skip, 3);
    arguments.setResponder(value -> skip = value);
    liveLabel(() -> "Suppress this command in voice-only mode: " + (suppress ? "ON" : "OFF"));
    button("Toggle suppression of this command's chat", () -> suppress = !suppress);
    label("Enable suppression for chat commands; leave OFF for other actions.");

    button(
        "Add / update whitelist entry",
        () ->
            change(
                () -> {
                  // Non-numeric text becomes a readable message instead of a NumberFormatException
                  // message.
                  int count;
                  try {
                    count = Integer.parseInt(skip);
                  } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Skip must be a number from 0 to 100");
                  }
                  mod.rules.put(name, new CommandRules.Rule(count, suppress));
                }));
    button("Add to blacklist", () -> change(() -> mod.rules.blacklist(name)));
    liveLabel(() -> feedback);

    label("Whitelist");
    if (mod.rules.whitelist().isEmpty()) label("Empty — no commands are whitelisted.");
    // Sorted copies list the rules alphabetically on every rebuild.
    new TreeMap<>(mod.rules.whitelist())
        .forEach(
            (key, rule) -> {
              label(
                  "/"
                      + key
                      + " · skip "
                      + rule.skipArguments()
                      + (rule.suppressInVoiceOnly() ? " · hide in voice-only" : " · execute normally"));
              button(
                  "Edit /" + key,
                  () -> {
                    // The drafts are set before init, so the rebuilt fields show the edited rule.
                    name = key;
                    skip = String.valueOf(rule.skipArguments());
                    suppress = rule.suppressInVoiceOnly();
                    command.setValue(name);
                    arguments.setValue(skip);
                    init();
                  });
              button("Remove /" + key + " from whitelist", () -> change(() -> mod.rules.remove(key, false)));
            });

    label("Blacklist");
    if (mod.rules.blacklist().isEmpty()) label("Empty");
    new TreeSet<>(mod.rules.blacklist())
        .forEach(key -> button("Remove /" + key + " from blacklist", () -> change(() -> mod.rules.remove(key, true))));
  }

  /**
   * On success the screen shows "Saved" and rebuilds. On failure it keeps the form and shows the
   * exception message.
   */
  private void change(Action action) {
    try {
      action.run();
      feedback = "Saved";
      init();
    } catch (Exception e) {
      feedback = e.getMessage();
    }
  }
}
