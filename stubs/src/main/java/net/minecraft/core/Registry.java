// Stand-in for a Minecraft registry: ids to values both ways, with a default entry for unknown ids.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> values = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> keys = new HashMap<>();
    private final ResourceLocation defaultKey;

    public Registry(ResourceLocation defaultKey) { this.defaultKey = defaultKey; }

    /**
     * Registration is accepted at any time here; Minecraft's registries refuse new entries once
     * frozen.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (values.putIfAbsent(id, value) != null) throw new IllegalStateException("Duplicate registration " + id);
        keys.put(value, id);
        return value;
    }

    public ResourceLocation getKey(T value) { return keys.getOrDefault(value, defaultKey); }

    public T get(ResourceLocation id) { return values.containsKey(id) ? values.get(id) : defaultKey == null ? null : values.get(defaultKey); }

    public boolean containsKey(ResourceLocation id) { return values.containsKey(id); }
}
