// Stand-in for a Minecraft item: its properties, registry id, name and hover text.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    public final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    @Override public Item asItem() { return this; }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public Component getName(ItemStack stack) { return getDescription(); }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public interface TooltipContext {
        /**
         * Empty here; Minecraft's context also exposes registries, tick rate and map data.
         */
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        public int durability;
        public boolean fireResistant;
        public ItemAttributeModifiers attributes;

        /**
         * Only records the number; Minecraft also sets max damage and a stack size of one.
         */
        public Properties durability(int value) { durability = value; return this; }

        public Properties fireResistant() { fireResistant = true; return this; }

        public Properties attributes(ItemAttributeModifiers value) { attributes = value; return this; }
    }
}
