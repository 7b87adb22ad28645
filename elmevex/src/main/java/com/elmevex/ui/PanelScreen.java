/*
 * A scrolling panel screen on Plasmo Voice's GuiScreen. init() rebuilds it from scratch: one scroll
 * list whose first row goes back to the parent screen, then the rows that contents() adds through
 * label, liveLabel, button, field, select and widget, each made by ScrollEntries. refresh() is the
 * same rebuild, for subclasses and for the Piper controls' requests.
 */
package com.elmevex.ui;

import com.elmevex.config.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import su.plo.lib.mod.client.gui.components.AbstractScrollbar;
import su.plo.lib.mod.client.gui.components.Button;
import su.plo.lib.mod.client.gui.components.TextFieldWidget;
import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.lib.mod.client.gui.screen.ScreenWrapper;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.voice.client.gui.settings.widget.DropDownWidget;

public abstract class PanelScreen extends GuiScreen {
  private final GuiScreen parent;
  private AbstractScrollbar<PanelScreen> list;
  /**
   * The dropdowns of the current build, so hasOpenDropdown can hold off a rebuild.
   */
  private final List<DropDownWidget> dropdowns = new ArrayList<>();

  protected PanelScreen(GuiScreen parent, String title) {
    super(Settings.text(title));
    this.parent = parent;
  }

  /** Adds the panel's rows in display order. */
  protected abstract void contents();

  @Override
  public void init() {
    clearWidgets();
    dropdowns.clear();
    list = addWidget(new AbstractScrollbar<>(this, 320) {});
    button("Back", () -> ScreenWrapper.openScreen(parent));
    contents();
  }

  public void refresh() {
    init();
  }

  public boolean hasOpenDropdown() {
    return dropdowns.stream().anyMatch(DropDownWidget::isOpen);
  }

  public void label(String text) {
    liveLabel(() -> text);
  }

  public void liveLabel(Supplier<String> text) {
    list.addEntry(ScrollEntries.label(list, text));
  }

  public void button(String label, Runnable action) {
    widget(new Button(0, 0, 295, 20, Settings.text(label), button -> action.run(), Button.NO_TOOLTIP));
  }

  /** The caption is the field's message; the field starts with value, cut to max characters. */
  public TextFieldWidget field(String label, String value, int max) {
    TextFieldWidget field = new TextFieldWidget(0, 0, 295, 22, Settings.text(label));
    field.setMaxLength(max);
    field.setValue(value);
    widget(field);
    return field;
  }

  public void select(String selected, List<String> choices, IntConsumer changed) {
    DropDownWidget dropdown = new DropDownWidget(this, 0, 0, 295, 20, Settings.text(selected),
        choices.stream().map(Settings::text).toList(), false, changed::accept);
    dropdowns.add(dropdown);
    widget(dropdown);
  }

  public void widget(GuiAbstractWidget widget) {
    list.addEntry(ScrollEntries.widget(list, widget));
  }
}
