// Stand-in for Minecraft's built-in registries: items (unknown ids read as air) and armour materials.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = new Registry<>(null);

    static {
        try { Class.forName(Items.class.getName()); } catch (ClassNotFoundException e) { throw new ExceptionInInitializerError(e); }
    }

    private BuiltInRegistries() {}
}
