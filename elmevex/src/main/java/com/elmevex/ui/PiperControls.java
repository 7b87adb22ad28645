/*
 * Builds the Piper voice settings controls and draws them into either a voice settings tab or a
 * PanelScreen, using the View adapter. Selections and sliders save at once through edit, which
 * transforms a fresh settings snapshot and saves it. Text fields only change draft strings until
 * an apply button runs. Voice scans run asynchronously, and their results are applied back on the
 * client thread. Nothing redraws itself directly: actions set the rebuild flag, which the host
 * reads through takeRefresh, and takeRefresh also notices settings saved elsewhere by comparing
 * snapshots.
 */
package com.elmevex.ui;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.elmevex.ElmeVex;
import com.elmevex.config.PiperSettings;
import com.elmevex.config.PiperVoiceLibrary;
import com.elmevex.config.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLMisc;

import su.plo.config.entry.DoubleConfigEntry;
import su.plo.lib.mod.client.gui.components.Button;
import su.plo.lib.mod.client.gui.components.TextFieldWidget;
import su.plo.voice.client.gui.settings.VoiceSettingsScreen;
import su.plo.voice.client.gui.settings.tab.TabWidget;
import su.plo.voice.client.gui.settings.widget.DropDownWidget;

public final class PiperControls {
  /**
   * The six row kinds the layout needs, so one append(View) body can fill both hosts.
   */
  interface View {
    void label(String text);

    void liveLabel(Supplier<String> text);

    void button(String label, Runnable action);

    void field(String label, String value, int max, Consumer<String> changed);

    void select(String selected, List<String> choices, IntConsumer changed);

    void slider(String label, String tooltip, DoubleConfigEntry entry, DecimalSlider slider);
  }

  private final ElmeVex mod;
  /**
   * Shows or hides the advanced section; flipping it only asks for a rebuild.
   */
  private boolean advanced;
  /**
   * A pending request to redraw the controls, cleared by takeRefresh.
   */
  private boolean rebuild;
  /**
   * Allows one scan at a time; it is cleared on the client thread when a scan completes.
   */
  private boolean scanning;
  /**
   * Increased by every user voice choice and bundled restore, so an external-model scan that
   * finishes later does not override a newer choice.
   */
  private long selectionRevision;

  /**
   * The snapshot the drafts were taken from; takeRefresh compares against it to detect outside
   * changes.
   */
  private PiperSettings observedSettings;
  /**
   * Until the first scan completes, the catalog holds only the bundled voice and has no problems.
   */
  private PiperVoiceLibrary.Scan catalog =
      new PiperVoiceLibrary.Scan(List.of(PiperVoiceLibrary.bundled()), List.of());
  private String feedback = "Changes to sliders save immediately.";
  /**
   * Draft text of the advanced fields, saved only by the apply buttons.
   */
  private String model;
  private String executable;
  private String phonemes;
  private String espeakData;
  private String tashkeel;

  /**
   * The drafts must exist before the first scan, and the constructor scans the saved model so the
   * catalog fills in.
   */
  public PiperControls(ElmeVex mod) {
    this.mod = mod;
    syncDrafts();
    scan(false);
  }

  /**
   * Reloads every draft from the saved settings, turning the pause map into JSON text for its
   * field.
   */
  private void syncDrafts() {
    PiperSettings s = mod.piper.snapshot();
    this.observedSettings = s;
    this.model = s.model();
    this.executable = s.executable();
    this.phonemes = new Gson().toJson(s.phonemeSilence());
    this.espeakData = s.espeakData();
    this.tashkeel = s.tashkeelModel();
  }

  /**
   * Returns true once per pending rebuild and then clears the flag. If the saved settings no
   * longer equal observedSettings, the drafts are reloaded and a rebuild is forced.
   */
  public boolean takeRefresh() {
    if (!mod.piper.snapshot().equals(observedSettings)) {
      syncDrafts();
      rebuild = true;
    }

    boolean next = rebuild;
    rebuild = false;
    return next;
  }

  /**
   * Adapts View to a settings tab with 295-wide widgets. A fixed label becomes a live label with a
   * constant supplier, and a field gets its caption label above it.
   */
  public void append(TabWidget tab, VoiceSettingsScreen parent) {
    append(
        new View() {
          @Override
          public void label(String value) {
            liveLabel(() -> value);
          }

          @Override
          public void liveLabel(Supplier<String> value) {
            tab.addEntry(ScrollEntries.label(tab, value));
          }

          @Override
          public void button(String label, Runnable action) {
            tab.addEntry(
                ScrollEntries.widget(
                    tab,
                    new Button(
                        0, 0, 295, 20, Settings.text(label), button -> action.run(), Button.NO_TOOLTIP)));
          }

          @Override
          public void field(String label, String value, int max, Consumer<String> changed) {
            label(label);
            TextFieldWidget field = new TextFieldWidget(0, 0, 295, 22, Settings.text(label));
            field.setMaxLength(max);
            field.setValue(value);
            field.setResponder(changed);
            tab.addEntry(ScrollEntries.widget(tab, field));
          }

          @Override
          public void select(String selected, List<String> choices, IntConsumer changed) {
            tab.addEntry(
                ScrollEntries.widget(
                    tab,
                    new DropDownWidget(
                        parent,
                        0,
                        0,
                        295,
                        20,
                        Settings.text(selected),
                        choices.stream().map(value -> Settings.text(value)).toList(),
                        false,
                        changed::accept)));
          }

          @Override
          public void slider(
              String label, String tooltip, DoubleConfigEntry entry, DecimalSlider slider) {
            tab.addEntry(
                new TabWidget.OptionEntry(
                    tab, Settings.text(label), slider, entry, Settings.text(tooltip)));
          }
        });
  }

  /**
   * Adapts View to a PanelScreen.
   */
  public void append(PanelScreen panel) {
    append(
        new View() {
          @Override
          public void label(String value) {
            panel.label(value);
          }

          @Override
          public void liveLabel(Supplier<String> value) {
            panel.liveLabel(value);
          }

          @Override
          public void button(String label, Runnable action) {
            panel.button(label, action);
          }

          @Override
          public void field(String label, String value, int max, Consumer<String> changed) {
            panel.field(label, value, max).setResponder(changed);
          }

          @Override
          public void select(String selected, List<String> choices, IntConsumer changed) {
            panel.select(selected, choices, changed);
          }

          // The panel has no option row with a built-in reset, so a slider becomes a label, a
          // tooltip line, the slider and a reset button.
          @Override
          public void slider(
              String label, String tooltip, DoubleConfigEntry entry, DecimalSlider slider) {
            panel.label(label);
            panel.label(tooltip);
            panel.widget(slider);
            panel.button(
                "Reset " + label,
                () -> {
                  entry.reset();
                  // Moves the slider to show the reset entry value.
                  slider.updateValue();
                });
          }
        });
  }

  /**
   * Adds every row in display order: voice, speaker, scan notes, sliders, resets, then the
   * optional advanced section.
   */
  private void append(View view) {
    view.label("Piper · Voice and speech");
    if (mod.piper.loadError() != null) view.label(mod.piper.loadError());

    view.label("Voice model");
    // Works on a copy so the placeholder below never enters the catalog.
    ArrayList<PiperVoiceLibrary.Voice> choices = new ArrayList<>(catalog.voices());
    String selectedModel = mod.piper.snapshot().model();
    // When the saved model is not in the catalog, a scan is started unless one is running, and a
    // placeholder for the saved model is added. The dropdown can therefore always show the current
    // selection, and the lookup below always finds a match.
    if (choices.stream().noneMatch(v -> PiperVoiceLibrary.sameModel(v.model(), selectedModel))) {
      if (!scanning) scan(false);
      choices.add(
          new PiperVoiceLibrary.Voice(
              selectedModel,
              "Saved voice · scan to load metadata",
              List.of(),
              "Scan the voice folder to load this voice's speakers."));
    }
    PiperVoiceLibrary.Voice selectedVoice =
        choices.stream()
            .filter(v -> PiperVoiceLibrary.sameModel(v.model(), selectedModel))
            .findFirst()
            .orElseThrow();
    view.select(
        selectedVoice.label(),
        choices.stream().map(PiperVoiceLibrary.Voice::label).toList(),
        index -> {
          selectionRevision++;
          PiperVoiceLibrary.Voice chosen = choices.get(index);
          if (!chosen.available()) feedback = chosen.error();
          else if (edit(chosen::select)) syncDrafts();
          rebuild = true;
        });
    view.button("Scan voice folder", () -> scan(false));
    view.button(
        "Open voice folder",
        () -> {
          // Asks SDL to open the folder through its file URI, and copies the path as a fallback
          // when that fails.
          if (!SDLMisc.SDL_OpenURL(mod.voices.directory().toUri().toString())) {
            Minecraft.getInstance().keyboardHandler.setClipboard(mod.voices.directory().toString());
            feedback = "Could not open the folder; its path was copied.";
          }
        });
    view.button(
        "Copy voice folder path",
        () -> {
          Minecraft.getInstance().keyboardHandler.setClipboard(mod.voices.directory().toString());
          feedback = "Voice folder path copied.";
        });
    view.label(
        "Add .onnx + matching .onnx.json files to elmevex/voices, then scan. Subfolders work too.");
    view.label("Choose a voice matching Translate to; the bundled voice is English.");

    view.label("Custom voices use bundled Piper 1.8. No separate installation is needed.");
    view.label("Speaker");
    if (selectedVoice.available()) {
      List<PiperVoiceLibrary.Speaker> speakers = selectedVoice.speakers();
      int selected = mod.piper.snapshot().speaker();
      // A saved speaker id missing from this voice's speakers is shown as its number with a prompt
      // to choose again.
      String speakerLabel =
          speakers.stream()
              .filter(speaker -> speaker.id() == selected)
              .findFirst()
              .map(PiperVoiceLibrary.Speaker::label)
              .orElse("Saved ID " + selected + " unavailable · choose a speaker");
      view.select(
          speakerLabel,
          speakers.stream().map(PiperVoiceLibrary.Speaker::label).toList(),
          index -> {
            // Saves the id of the speaker at the chosen index, not the index itself.
            if (edit(settings -> settings.withSpeaker(speakers.get(index).id()))) syncDrafts();
            rebuild = true;
          });
    } else view.label(selectedVoice.error());
    // Shows at most five notes. For example, 8 problems show 5 lines and then "3 more issues".
    if (!catalog.problems().isEmpty()) {
      view.label("Skipped files / scan notes:");
      catalog.problems().stream().limit(5).forEach(view::label);
      if (catalog.problems().size() > 5) {
        view.label((catalog.problems().size() - 5) + " more issues; see the game log.");
      }
    }

    // Each slider gets its current value, default, minimum, maximum, unit suffix and the settings
    // parameter it writes.
    PiperSettings s = mod.piper.snapshot();
    slider(
        view,
        "Speed · length scale",
        "1 is normal; lower is faster, higher is slower.",
        s.lengthScale(),
        1.0,
        0.25,
        4.0,
        "",
        PiperSettings.Parameter.SPEED);
    slider(
        view,
        "Voice variation",
        "Generator noise scale. Higher values add variation to the voice.",
        s.noiseScale(),
        0.667,
        0,
        2,
        "",
        PiperSettings.Parameter.VARIATION);
    slider(
        view,
        "Timing variation",
        "Phoneme width noise. Higher values add variation to speech rhythm.",
        s.noiseWidth(),
        0.333,
        0,
        2,
        "",
        PiperSettings.Parameter.TIMING);
    slider(
        view,
        "Sentence pause",
        "Seconds of silence between sentences.",
        s.sentenceSilence(),
        0.2,
        0,
        5,
        " s",
        PiperSettings.Parameter.PAUSE);
    // Live so the text set by scans and saves appears without a new label.
    view.liveLabel(() -> feedback);
    view.button(
        "Reset Piper speech controls",
        () -> {
          // Starts from the defaults but keeps the four current paths, so only speech values and
          // speaker state fall back to the defaults.
          if (edit(
              current ->
                  PiperSettings.defaults()
                      .withPaths(
                          current.executable(),
                          current.model(),
                          current.espeakData(),
                          current.tashkeelModel()))) {
            syncDrafts();
            rebuild = true;
          }
        });

    view.button(
        advanced ? "Hide advanced Piper controls" : "Show advanced Piper controls",
        () -> {
          advanced = !advanced;
          rebuild = true;
        });

    if (advanced) {
      view.label("Optional overrides. Leave paths empty to use bundled resources.");
      // Fields accept up to 4096 characters and only update the drafts.
      view.field("External voice model path (optional)", model, 4096, value -> model = value);
      // Applies the draft model path through a scan, so the voice's metadata loads before it is
      // selected.
      view.button("Apply external voice model", () -> scan(true));
      view.field("Custom Piper executable", executable, 4096, value -> executable = value);
      view.label(
          "Phonemizer data works with bundled Piper. IPA pauses and the Arabic model override use"
              + " legacy Piper and require a compatible older voice.");
      view.field("IPA phoneme pauses: JSON, e.g. {\"a\":0.1}", phonemes, 4096, value -> phonemes = value);
      view.field("Phonemizer data directory", espeakData, 4096, value -> espeakData = value);
      view.field("Arabic diacritization model (.ort)", tashkeel, 4096, value -> tashkeel = value);
      view.button(
          "Apply advanced Piper controls",
          () -> {
            // The pause text must be a JSON object of numbers. For example, {"a":0.1} becomes
            // a=0.1, and LinkedHashMap keeps the typed order. A parse or type failure shows the
            // format hint. Failures inside edit set their own message. The saved model is kept, so
            // the external model draft is not applied here.
            try {
              Map<String, Double> pauses = new LinkedHashMap<>();
              JsonParser.parseString(phonemes).getAsJsonObject()
                  .entrySet()
                  .forEach(e -> pauses.put(e.getKey(), e.getValue().getAsDouble()));
              edit(
                  current ->
                      current.withPaths(executable, current.model(), espeakData, tashkeel).withPauses(pauses));
            } catch (RuntimeException e) {
              feedback = "Use a JSON object of single IPA characters and pause durations (0–5 seconds).";
            }
          });
      view.button(
          "Restore bundled Piper resources",
          () -> {
            // Clears all four paths, the speaker and the pauses. It bumps the revision so a
            // pending external scan cannot select over this, then reloads the drafts.
            if (edit(current -> current.withPaths("", "", "", "").withSpeaker(0).withPauses(Map.of()))) {
              selectionRevision++;
              syncDrafts();
              rebuild = true;
            }
          });
      view.liveLabel(() -> feedback);
    }
  }

  /**
   * Scans the voice folder in the background. With applyExternal the stripped model draft is
   * requested and selected afterwards; otherwise the saved model is requested so its metadata
   * loads.
   */
  private void scan(boolean applyExternal) {
    if (scanning) {
      feedback = "A voice scan is already running.";
      return;
    }
    String requested = applyExternal ? model.strip() : mod.piper.snapshot().model();
    if (applyExternal && requested.isBlank()) {
      feedback = "Enter an external model path, or select the bundled voice.";
      return;
    }

    if (applyExternal) selectionRevision++;
    // The ticket records the revision when the scan starts; a later selection makes it stale.
    long ticket = selectionRevision;
    scanning = true;
    feedback = "Scanning voice folder…";
    mod.voices
        .scanAsync(requested)
        .whenComplete(
            (result, error) ->
                Minecraft.getInstance()
                    .execute(
                        () -> {
                          scanning = false;
                          if (error != null) {
                            feedback = "Could not scan voices: " + error.getMessage();
                          } else {
                            catalog = result;
                            // Voices with a blank model path are left out of the count; restoring
                            // bundled resources saves the model as blank.
                            long count =
                                result.voices().stream().filter(v -> v.available() && !v.model().isBlank()).count();
                            feedback = "Scan complete: " + count + " custom voice(s)" +
                              (result.problems().isEmpty() ? "." : "; check the scan notes below.");
                            result.problems().forEach(problem -> ElmeVex.LOGGER.warn("Piper voice scan: {}", problem));
                            // Selects the requested model only when no voice choice or restore has
                            // happened since this scan started.
                            if (applyExternal && ticket == selectionRevision) {
                              PiperVoiceLibrary.Voice chosen =
                                  result.voices().stream()
                                      .filter(v -> PiperVoiceLibrary.sameModel(v.model(), requested))
                                      .findFirst()
                                      .orElseThrow();
                              if (!chosen.available()) feedback = chosen.error();
                              else if (edit(chosen::select)) syncDrafts();
                            }
                          }
                          // Rebuilds whether the scan succeeded or failed, so the dropdown shows
                          // the new catalog.
                          rebuild = true;
                        }));
  }

  /**
   * Applies the change to a fresh snapshot and saves it. Updating observedSettings keeps
   * takeRefresh from treating this save as an outside change and wiping the drafts. Any exception
   * from the change or the save becomes the feedback text, and the method returns false.
   */
  private boolean edit(UnaryOperator<PiperSettings> change) {
    try {
      mod.piper.save(change.apply(mod.piper.snapshot()));
      observedSettings = mod.piper.snapshot();
      feedback = "Saved";
      return true;
    } catch (Exception e) {
      feedback = e.getMessage();
      return false;
    }
  }

  private void slider(
      View view,
      String label,
      String tooltip,
      double value,
      double normal,
      double min,
      double max,
      String suffix,
      PiperSettings.Parameter parameter) {
    // Each slider has its own entry, limited to the given range and seeded with the saved value.
    DoubleConfigEntry entry = new DoubleConfigEntry(normal, min, max);
    entry.set(value);
    DecimalSlider slider = new DecimalSlider(entry, suffix);
    // A one-element array so the listener lambda can change the flag.
    boolean[] restoring = {false};
    entry.addChangeListener(
        next -> {
          // The rollback below calls entry.set; this guard keeps that call from saving again.
          if (restoring[0]) return;
          // Every move saves at once. If saving fails, the entry and slider go back to the saved
          // value. For example, a rejected speed of 3.0 returns the slider to the stored length
          // scale.
          if (!edit(s -> s.with(parameter, next))) {
            PiperSettings saved = mod.piper.snapshot();
            restoring[0] = true;
            try {
              entry.set(
                  switch (parameter) {
                    case SPEED -> saved.lengthScale();
                    case VARIATION -> saved.noiseScale();
                    case TIMING -> saved.noiseWidth();
                    case PAUSE -> saved.sentenceSilence();
                  });
              slider.updateValue();
            } finally {
              restoring[0] = false;
            }
          }
        });
    view.slider(label, tooltip, entry, slider);
  }
}
