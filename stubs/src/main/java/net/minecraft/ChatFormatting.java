// Stand-in for Minecraft's chat formatting codes: the colours and styles the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY(0x555555), GRAY(0xAAAAAA), GOLD(0xFFAA00), GREEN(0x55FF55), RED(0xFF5555), WHITE(0xFFFFFF), BOLD(null), ITALIC(null);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    public Integer getColor() { return color; }

    public boolean isColor() { return color != null; }
}
