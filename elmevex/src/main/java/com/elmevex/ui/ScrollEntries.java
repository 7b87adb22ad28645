/*
 * Factories for scroll list rows: one wraps a single widget, and one draws live, wrapped text.
 * Both inset content by 8 pixels horizontally and 4 vertically.
 */
package com.elmevex.ui;

import java.awt.Color;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import com.elmevex.config.Settings;

import su.plo.lib.mod.client.gui.components.AbstractScrollbar;
import su.plo.lib.mod.client.gui.screen.GuiScreen;
import su.plo.lib.mod.client.gui.widget.GuiAbstractWidget;
import su.plo.lib.mod.client.gui.widget.GuiWidgetListener;
import su.plo.lib.mod.client.render.gui.GuiRenderContext;

public final class ScrollEntries {
  private ScrollEntries() {}

  public static <P extends GuiScreen> AbstractScrollbar.Entry widget(
      AbstractScrollbar<P> list, GuiAbstractWidget widget) {
    final int preferredWidth = widget.getWidth();
    // The row is 8 taller than the widget, giving 4 pixels above and below it.
    return new AbstractScrollbar.Entry(list, widget.getHeight() + 8) {
      @Override
      public List<? extends GuiWidgetListener> widgets() {
        return List.of(widget);
      }

      @Override
      public void updatePosition(
          GuiRenderContext context,
          int index,
          int x,
          int y,
          int width,
          int mouseX,
          int mouseY,
          boolean hovered,
          float delta) {
        // Shrinks the widget to fit the row but never widens it past its original width. For
        // example, a 295-wide button in a 250-wide row becomes 234.
        widget.setWidth(Math.min(preferredWidth, width - 16));
        widget.setX(x + 8);
        widget.setY(y + 4);
      }

      @Override
      public void render(
          GuiRenderContext context,
          int index,
          int x,
          int y,
          int width,
          int mouseX,
          int mouseY,
          boolean hovered,
          float delta) {
        widget.render(context, mouseX, mouseY, delta);
      }
    };
  }

  public static <P extends GuiScreen> AbstractScrollbar.Entry label(
      AbstractScrollbar<P> list, Supplier<String> value) {
    // The starting height comes from the text at creation; render adjusts it later.
    return new AbstractScrollbar.Entry(list, labelHeight(value.get(), list.getContainerWidth() - 16)) {
      @Override
      public void render(
          GuiRenderContext context,
          int index,
          int x,
          int y,
          int width,
          int mouseX,
          int mouseY,
          boolean hovered,
          float delta) {
        String current = value.get();
        // Grow or shrink the row when the live text wraps differently.
        int needed = labelHeight(current, width - 16);
        if (getHeight() != needed) setHeight(needed);
        context.drawStringMultiLine(Settings.text(current), x + 8, y + 4, Color.WHITE, width - 16);
      }
    };
  }

  /**
   * Wraps the text to the width, with at least one line and a width of at least 1. For example, 3
   * wrapped lines with a 9-pixel line height give 3 × 9 + 8 = 35.
   */
  static int labelHeight(String value, int width) {
    Font font = Minecraft.getInstance().font;
    int lines = Math.max(1, font.split(Component.literal(value), Math.max(1, width)).size());
    return lines * font.lineHeight + 8;
  }
}
