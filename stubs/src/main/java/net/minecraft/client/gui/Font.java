/*
 * Plain stand-in for Minecraft's Font: a line height and word wrapping at 6 pixels per character.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public List<String> split(Component text, int width) {
        int max = Math.max(1, width / 6);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > max) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                // A word longer than a line is cut into full lines.
                while (word.length() > max) {
                    lines.add(word.substring(0, max));
                    word = word.substring(max);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
