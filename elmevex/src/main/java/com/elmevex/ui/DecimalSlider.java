/*
 * A slider over a DoubleConfigEntry. Its position maps linearly onto the entry's range; sliding
 * sets the entry, rounded to two decimals, and the slider shows the entry's value with two decimals
 * and the suffix. updateValue() moves the slider to the entry's current value, for example after a
 * reset.
 */
package com.elmevex.ui;

import com.elmevex.config.Settings;

import java.util.Locale;

import su.plo.config.entry.DoubleConfigEntry;
import su.plo.lib.mod.client.gui.components.AbstractSlider;
import su.plo.lib.mod.client.gui.widget.UpdatableWidget;

public final class DecimalSlider extends AbstractSlider implements UpdatableWidget {
  private final DoubleConfigEntry entry;
  private final String suffix;

  public DecimalSlider(DoubleConfigEntry entry, String suffix) {
    super(0, 0, 97, 20);
    this.entry = entry;
    this.suffix = suffix;
    updateValue();
  }

  @Override
  public void updateValue() {
    value = (entry.value() - entry.getMin()) / (entry.getMax() - entry.getMin());
    updateMessage();
  }

  @Override
  protected void applyValue() {
    entry.set(Math.round((entry.getMin() + value * (entry.getMax() - entry.getMin())) * 100) / 100.0);
  }

  @Override
  protected void updateMessage() {
    setMessage(Settings.text(String.format(Locale.ROOT, "%.2f%s", entry.value(), suffix)));
  }
}
