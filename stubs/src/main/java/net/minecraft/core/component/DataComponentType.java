// Stand-in for Minecraft's data component type; types with a network codec travel with their stack.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class DataComponentType<T> {
    public static final Map<String, DataComponentType<?>> NETWORKED = new LinkedHashMap<>();
    public final String id;
    public final StreamCodec<RegistryFriendlyByteBuf, T> codec;

    public DataComponentType(String id, StreamCodec<RegistryFriendlyByteBuf, T> codec) {
        this.id = id;
        this.codec = codec;
        if (codec != null) NETWORKED.put(id, this);
    }

    @Override public String toString() { return id; }
}
