/*
 * Plain stand-in for Plasmo Voice's GUI widget marker interface.
 */
package su.plo.lib.mod.client.gui.widget;

public interface GuiWidgetListener {
}
