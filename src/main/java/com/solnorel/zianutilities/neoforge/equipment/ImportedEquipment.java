/*
 * Registers the extra armor sets, nine weapons and a book, records each one under its id in ITEMS
 * in registration order, and adds every piece except the reforged_ sets to the caller's reforged
 * list. Every item class here overrides getName and appendHoverText to use the shared helpers, so
 * the name is bold and coloured by keywords in the registry path, and the tooltip gains a
 * translated lore line. The reforged_ sets are still registered, and RetiredReforged.install is
 * called so that their stacks are swapped for vanilla pieces.
 */
package com.solnorel.zianutilities.neoforge.equipment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registra el equipo importado: sets de armadura y armas con nombre coloreado y descripción propia.
 */
public final class ImportedEquipment {
    /**
     * Insertion-ordered map from registry path to holder, filled by register and armor; it also
     * holds the reforged_ pieces that are kept out of the reforged list.
     */
    public static final Map<String, DeferredItem<? extends Item>> ITEMS = new LinkedHashMap<>();
    /**
     * Tier for three weapons: 2031 uses, mining speed 9, attack bonus 5, enchantability 15, the
     * netherite incorrect-block tag, and repair with netherite ingots.
     */
    private static final Tier PLUS = new SimpleTier(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 5.0F, 15,
            () -> Ingredient.of(Items.NETHERITE_INGOT));

    private static Component name(ItemStack stack) {
        // The colour comes from the registry path, while the text comes from the item's
        // translation key.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return Component.translatable(stack.getItem().getDescriptionId()).withStyle(style -> style
                .withColor(color(id)).withBold(true));
    }

    private static int color(String id) {
        // The first match wins: reapers_scythe gets 0xC979FF through reaper, molten_mace gets
        // 0xF2CB68, poison_dagger gets 0x88D868, and cosmic_sword or frost_axe fall through to
        // 0x48E4DA.
        return id.contains("netherite") || id.contains("reaper") ? 0xC979FF
                : id.contains("lightning") || id.contains("storm") ? 0x79B8FF
                : id.contains("golden") || id.contains("molten") ? 0xF2CB68
                : id.contains("poison") ? 0x88D868 : 0x48E4DA;
    }

    private static void lore(ItemStack stack, List<Component> tooltip) {
        // Lore is looked up under the description id plus .lore, so each item needs that extra
        // translation key.
        tooltip.add(Component.translatable(stack.getItem().getDescriptionId() + ".lore")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
    }

    public static void register(DeferredRegister<ArmorMaterial> armorMaterials,
                                DeferredRegister.Items items, List<Supplier<? extends Item>> reforged) {
        // These sets get a throwaway list, so they land in ITEMS but never in the caller's
        // reforged list; only netherite uses the netherite base and a +1 defense bonus.
        for (String skin : List.of("leather", "chainmail", "copper", "golden", "iron", "diamond", "netherite")) {
            armor(armorMaterials, items, new ArrayList<>(), "reforged_" + skin, skin.equals("netherite"),
                    skin.equals("netherite") ? 1 : 0, false);
        }
        // Adds the listeners that convert stored reforged_ stacks; install does this at most once.
        RetiredReforged.install();
        armor(armorMaterials, items, reforged, "dark_lightning", true, 0, true);

        for (String id : List.of("dark_lightning_sword", "dark_lightning_axe", "dark_lightning_pickaxe",
                "cosmic_sword", "frost_axe", "molten_mace", "poison_dagger", "reapers_scythe", "storm_katana")) {
            // The dark_lightning weapons use the vanilla netherite tier, cosmic_sword,
            // reapers_scythe and molten_mace use PLUS, and the rest use diamond.
            Tier tier = id.startsWith("dark_lightning") ? Tiers.NETHERITE
                    : id.equals("cosmic_sword") || id.equals("reapers_scythe") || id.equals("molten_mace")
                    ? PLUS : Tiers.DIAMOND;
            // The supplier runs later, when the registry fires, and captures this iteration's id
            // and tier.
            DeferredItem<? extends Item> item = items.register(id, () -> {
                Item.Properties properties = new Item.Properties();
                // Only diamond-tier weapons are left without fire resistance.
                if (tier != Tiers.DIAMOND) properties.fireResistant();
                // The pickaxe test must come before the axe test, because dark_lightning_pickaxe
                // also ends with axe; any id that is neither, such as the mace, dagger, scythe or
                // katana, is built as a sword.
                if (id.endsWith("pickaxe")) return new NamedPickaxe(tier, properties.attributes(
                        DiggerItem.createAttributes(tier, 1.0F, -2.8F)));
                if (id.endsWith("axe")) return new NamedAxe(tier, properties.attributes(
                        AxeItem.createAttributes(tier, 5.0F, -3.0F)));
                return new NamedSword(tier, properties.attributes(SwordItem.createAttributes(tier, 3, -2.4F)));
            });
            ITEMS.put(id, item);
            reforged.add(item);
        }

        // The book is a plain item with only the shared name and lore.
        DeferredItem<? extends Item> book = items.register("dark_lightning_book",
                () -> new Item(new Item.Properties()) {
                    @Override
                    public Component getName(ItemStack stack) {
                        return ImportedEquipment.name(stack);
                    }

                    @Override
                    public void appendHoverText(ItemStack stack, TooltipContext context,
                                                List<Component> tooltip, TooltipFlag flag) {
                        ImportedEquipment.lore(stack, tooltip);
                    }
                });
        ITEMS.put("dark_lightning_book", book);
        reforged.add(book);
    }

    private static void armor(DeferredRegister<ArmorMaterial> armorMaterials, DeferredRegister.Items items,
                              List<Supplier<? extends Item>> reforged, String set, boolean netherite,
                              int armorBonus, boolean lightningTexture) {
        // Each set gets its own material, named after the set and built lazily from a vanilla
        // base.
        DeferredHolder<ArmorMaterial, ArmorMaterial> material = armorMaterials.register(set, () -> {
            ArmorMaterial base = netherite ? ArmorMaterials.NETHERITE.value() : ArmorMaterials.DIAMOND.value();
            EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(base.defense());
            for (ArmorItem.Type type : List.of(ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                    ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS)) {
                // Adds the bonus to the base value for each of the four pieces, so with bonus 1 a
                // base of 3 becomes 4; with bonus 0 the copy is unchanged.
                defense.put(type, base.getDefense(type) + armorBonus);
            }
            // reforged_ sets reuse the vanilla diamond or netherite texture; other sets, here
            // dark_lightning, point at a texture in the mod's namespace named after the set.
            return new ArmorMaterial(defense, base.enchantmentValue(), netherite
                    ? SoundEvents.ARMOR_EQUIP_NETHERITE : SoundEvents.ARMOR_EQUIP_DIAMOND,
                    () -> Ingredient.of(netherite ? Items.NETHERITE_INGOT : Items.DIAMOND),
                    List.of(new ArmorMaterial.Layer(set.startsWith("reforged_")
                            ? ResourceLocation.withDefaultNamespace(netherite ? "netherite" : "diamond")
                            : ResourceLocation.fromNamespaceAndPath("zianutilities", set))),
                    base.toughness(), base.knockbackResistance());
        });
        for (ArmorItem.Type type : List.of(ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS, ArmorItem.Type.BOOTS)) {
            // Ids follow set_piece, for example dark_lightning_helmet or reforged_iron_boots.
            String id = set + "_" + type.getName();
            DeferredItem<NamedArmor> item = items.register(id, () -> {
                // Durability multiplier is 37 for netherite-based sets and 33 otherwise, scaled
                // per piece by the armor type.
                Item.Properties properties = new Item.Properties().durability(type.getDurability(netherite ? 37 : 33));
                if (netherite) properties.fireResistant();
                // lightningTexture is stored as mesh; only dark_lightning passes true.
                return new NamedArmor(material, type, properties, set, lightningTexture);
            });
            ITEMS.put(id, item);
            reforged.add(item);
        }
    }

    /**
     * Armor item that also carries the set name and mesh flag passed by armor().
     */
    public static final class NamedArmor extends ArmorItem {
        public final String set;
        public final boolean mesh;

        public NamedArmor(Holder<ArmorMaterial> material, Type type, Properties properties,
                          String set, boolean mesh) {
            super(material, type, properties);
            this.set = set;
            this.mesh = mesh;
        }

        @Override
        public Component getName(ItemStack stack) {
            return ImportedEquipment.name(stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                    TooltipFlag flag) {
            ImportedEquipment.lore(stack, tooltip);
        }
    }

    /**
     * The three weapon classes differ only in their vanilla base class and share the same name and
     * lore helpers.
     */
    private static final class NamedSword extends SwordItem {
        NamedSword(Tier tier, Properties properties) { super(tier, properties); }
        @Override
        public Component getName(ItemStack stack) {
            return ImportedEquipment.name(stack);
        }
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            ImportedEquipment.lore(stack, tooltip);
        }
    }

    private static final class NamedAxe extends AxeItem {
        NamedAxe(Tier tier, Properties properties) { super(tier, properties); }
        @Override
        public Component getName(ItemStack stack) {
            return ImportedEquipment.name(stack);
        }
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            ImportedEquipment.lore(stack, tooltip);
        }
    }

    private static final class NamedPickaxe extends PickaxeItem {
        NamedPickaxe(Tier tier, Properties properties) { super(tier, properties); }
        @Override
        public Component getName(ItemStack stack) {
            return ImportedEquipment.name(stack);
        }
        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            ImportedEquipment.lore(stack, tooltip);
        }
    }
}
