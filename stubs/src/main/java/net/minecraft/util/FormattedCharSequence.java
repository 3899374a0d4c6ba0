// Stand-in for Minecraft's formatted text line, as the font splits it.
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
