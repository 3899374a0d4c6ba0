// Stand-in for Minecraft's chat component: literal and translated text with a style and siblings.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, null); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, null); }

    static MutableComponent translatableWithFallback(String key, String fallback) { return new MutableComponent(null, key, fallback); }
}
