// Stand-in for Minecraft's vanilla items that the mod and the stand-ins use.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = item("air", new Item(new Item.Properties()));
    public static final Item DIAMOND = item("diamond", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item(new Item.Properties()));
    public static final Item BARRIER = item("barrier", new Item(new Item.Properties()));
    public static final Item CLOCK = item("clock", new Item(new Item.Properties()));
    /**
     * A plain Item here; Minecraft's egg is an EggItem.
     */
    public static final Item EGG = item("egg", new Item(new Item.Properties()));
    /**
     * Bare properties; Minecraft's diamond sword also carries attack attributes.
     */
    public static final Item DIAMOND_SWORD = item("diamond_sword", new SwordItem(Tiers.DIAMOND, new Item.Properties()));
    public static final Item DIAMOND_HELMET = armor("diamond", ArmorItem.Type.HELMET);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond", ArmorItem.Type.CHESTPLATE);
    public static final Item DIAMOND_LEGGINGS = armor("diamond", ArmorItem.Type.LEGGINGS);
    public static final Item DIAMOND_BOOTS = armor("diamond", ArmorItem.Type.BOOTS);
    public static final Item NETHERITE_HELMET = armor("netherite", ArmorItem.Type.HELMET);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite", ArmorItem.Type.CHESTPLATE);
    public static final Item NETHERITE_LEGGINGS = armor("netherite", ArmorItem.Type.LEGGINGS);
    public static final Item NETHERITE_BOOTS = armor("netherite", ArmorItem.Type.BOOTS);

    private static Item armor(String material, ArmorItem.Type type) {
        Holder<ArmorMaterial> holder = material.equals("diamond") ? ArmorMaterials.DIAMOND : ArmorMaterials.NETHERITE;
        // Bare properties; Minecraft also sets durability per material and makes netherite pieces
        // fire resistant.
        return item(material + "_" + type.getName(), new ArmorItem(holder, type, new Item.Properties()));
    }

    private static Item item(String path, Item item) { return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), item); }

    private Items() {}
}
