// Stand-in for Minecraft's chat style: colour, bold and italic.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(TextColor getColor, Boolean bold, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null);

    public boolean isBold() { return Boolean.TRUE.equals(bold); }

    public boolean isItalic() { return Boolean.TRUE.equals(italic); }

    public Style withColor(TextColor color) { return new Style(color, bold, italic); }

    public Style withColor(ChatFormatting format) { return withColor(TextColor.fromLegacyFormat(format)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(Boolean value) { return new Style(getColor, value, italic); }

    public Style withItalic(Boolean value) { return new Style(getColor, bold, value); }

    public Style applyFormat(ChatFormatting format) {
        // Other non-colour formats, such as underline or reset, clear the colour here; Minecraft
        // sets their flag or empties the style.
        return format == ChatFormatting.BOLD ? withBold(true) : format == ChatFormatting.ITALIC ? withItalic(true) : withColor(format);
    }

    @Override public String toString() {
        return (getColor == null ? "" : "color=" + getColor + " ") + (isBold() ? "bold " : "") + (isItalic() ? "italic" : "");
    }
}
