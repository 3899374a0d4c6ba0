/*
 * Changes the tooltips of this mod's own items. The item name is bolded and forced upright, and a
 * flavour line is inserted under it when the stack has no lore of its own. register attaches
 * tooltip to the NeoForge event bus, which then runs for every tooltip built on the client.
 */
package com.solnorel.zianutilities.neoforge;

import com.solnorel.zianutilities.neoforge.equipment.ImportedEquipment;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class ItemPresentation {
    private ItemPresentation() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ItemPresentation::tooltip);
    }

    private static void tooltip(final ItemTooltipEvent event) {
        ItemStack st = event.getItemStack();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
        // Items from other namespaces and empty tooltips are left alone, because the code below
        // reads and replaces index 0 and inserts at index 1.
        if (!id.getNamespace().equals("zianutilities") || event.getToolTip().isEmpty()) return;
        // A stack that players have renamed keeps its own styling. Otherwise the first line is
        // made bold and non-italic, and it keeps its existing colour or falls back to gold.
        if (!st.has(DataComponents.CUSTOM_NAME)) {
            event.getToolTip().set(0, event.getToolTip().getFirst().copy().withStyle(s -> s.withBold(true).withItalic(false)
                    .withColor(event.getToolTip().getFirst().getStyle().getColor() == null ? TextColor.fromLegacyFormat(ChatFormatting.GOLD) : event.getToolTip().getFirst().getStyle().getColor())));
        }
        ItemLore lore = st.get(DataComponents.LORE);
        // Stacks with at least one lore line, and items whose path is listed in
        // ImportedEquipment.ITEMS, get no flavour line.
        if (lore != null && !lore.lines().isEmpty()) return;
        if (ImportedEquipment.ITEMS.containsKey(id.getPath())) return;
        // ArmorItem is checked first, then TieredItem, then SpawnEggItem, and anything else gets
        // the generic sentence. The chosen text is used only when no translation exists for the
        // key.
        String fallback = st.getItem() instanceof ArmorItem ? "Una promesa de protecci\u00f3n acompa\u00f1a cada paso."
                : st.getItem() instanceof TieredItem ? "Forjado para escribir tu pr\u00f3xima aventura."
                : st.getItem() instanceof SpawnEggItem ? "Una criatura aguarda al otro lado del sello."
                : "Un vestigio de historias a\u00fan por descubrir.";
        // The flavour line is placed at index 1, directly under the name, so the line order is the
        // same for all items. Its key has the form "flavor.zianutilities.<path>.short".
        event.getToolTip().add(1,
                Component.translatableWithFallback("flavor.zianutilities." + id.getPath() + ".short", fallback).withStyle(ChatFormatting.GRAY));
    }
}
