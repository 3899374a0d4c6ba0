// Stand-in for Minecraft's mutable chat component; translations come from the mods' lang files.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private static final Map<String, Map<String, String>> LANG = new HashMap<>();
    private final String text, key, fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback) { this.text = text; this.key = key; this.fallback = fallback; }

    /** Looks the key up in assets/<namespace>/lang/es_es.json, the namespace being the key's second part. */
    private static String translate(String key, String fallback) {
        String[] parts = key.split("\\.");
        // Only the es_es file of the namespace named by the key's second part is read, loaded once
        // and cached; Minecraft uses the chosen language, merged across all namespaces and
        // resource packs.
        Map<String, String> lang = LANG.computeIfAbsent(parts.length > 1 ? parts[1] : "", ns -> {
            Map<String, String> values = new HashMap<>();
            var in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/es_es.json");
            if (in != null) try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(e -> values.put(e.getKey(), e.getValue().getAsString()));
            } catch (Exception ignored) { }
            return values;
        });
        return lang.getOrDefault(key, fallback == null ? key : fallback);
    }

    @Override public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate(key, fallback));
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override public Style getStyle() { return style; }

    @Override public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, fallback);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent setStyle(Style style) { this.style = style; return this; }

    public MutableComponent withStyle(UnaryOperator<Style> change) { return setStyle(change.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent append(Component sibling) { siblings.add(sibling); return this; }

    @Override public String toString() { return getString(); }
}
