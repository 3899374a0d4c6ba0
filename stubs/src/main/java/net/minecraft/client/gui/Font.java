// Stand-in for the client font, with every glyph 6 pixels wide.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int GLYPH = 6;
    public final int lineHeight = 9;

    public int width(String text) { return text.length() * GLYPH; }

    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width / GLYPH))); }

    /** Word-wraps the text into lines no wider than the width. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.getString().split(" ")) {
            if (line.length() > 0 && width(line + " " + word) > width) { lines.add(new FormattedCharSequence(line.toString())); line.setLength(0); }
            // A word wider than the width stays whole on its own line; Minecraft's splitter breaks
            // it.
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        if (line.length() > 0) lines.add(new FormattedCharSequence(line.toString()));
        return lines;
    }
}
