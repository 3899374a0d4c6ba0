// Stand-in for Minecraft's vanilla armour materials used as bases: diamond and netherite.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public final class ArmorMaterials {
    /**
     * These are direct, unregistered holders without a BODY entry; Minecraft registers each
     * material and defines body defence.
     */
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8, ArmorItem.Type.HELMET, 3),
            10, SoundEvents.ARMOR_EQUIP_DIAMOND, () -> Ingredient.of(Items.DIAMOND),
            List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("diamond"))), 2.0F, 0.0F));
    public static final Holder<ArmorMaterial> NETHERITE = Holder.direct(new ArmorMaterial(
            Map.of(ArmorItem.Type.BOOTS, 3, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.CHESTPLATE, 8, ArmorItem.Type.HELMET, 3),
            15, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> Ingredient.of(Items.NETHERITE_INGOT),
            List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("netherite"))), 3.0F, 0.1F));

    private ArmorMaterials() {}
}
