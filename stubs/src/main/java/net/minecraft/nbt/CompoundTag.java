// Stand-in for Minecraft's compound NBT tag: the named booleans that the mod and the Pokémon stand-in keep.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Boolean> values = new LinkedHashMap<>();

    public boolean getBoolean(String key) { return values.getOrDefault(key, false); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public Set<String> getAllKeys() { return values.keySet(); }
}
