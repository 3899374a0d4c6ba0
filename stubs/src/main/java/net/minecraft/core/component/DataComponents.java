// Stand-in for Minecraft's data components that the mod reads and writes.
package net.minecraft.core.component;

import java.util.ArrayList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    /**
     * Sends only plain text, so style and translation keys are lost; Minecraft's codec keeps them.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Component> TEXT =
            StreamCodec.of((b, c) -> b.writeUtf(c.getString(), 32767), b -> Component.literal(b.readUtf(32767)));

    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name", TEXT);
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore", StreamCodec.of((b, lore) -> {
        b.writeVarInt(lore.lines().size());
        for (Component line : lore.lines()) TEXT.encode(b, line);
    }, b -> {
        var lines = new ArrayList<Component>();
        for (int i = b.readVarInt(); i > 0; i--) lines.add(TEXT.decode(b));
        return new ItemLore(lines);
    }));
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage", StreamCodec.of((b, v) -> b.writeVarInt(v), b -> b.readVarInt()));

    private DataComponents() {}
}
