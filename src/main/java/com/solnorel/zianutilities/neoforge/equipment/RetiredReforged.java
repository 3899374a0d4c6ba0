/*
 * Replaces items whose registry path in the zianutilities namespace starts with reforged_ with the
 * matching vanilla diamond or netherite armor piece. convert maps a single stack and returns the
 * same instance when nothing applies, and every caller detects a change by comparing identities.
 * migrate applies this to a server player's inventory, ender chest, open menu and carried stack,
 * and install hooks it to login, to every 20 player ticks, and to server-side item entities
 * joining a level.
 */
package com.solnorel.zianutilities.neoforge.equipment;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Retira los sets Reforged sin borrar mundos existentes: los objetos viejos se convierten en la pieza
 * de diamante o netherita correspondiente al entrar al juego, periódicamente y al aparecer como ítem en el mundo.
 */
public final class RetiredReforged {
    /**
     * Guards install, so the listeners are added at most once.
     */
    private static boolean installed;

    private RetiredReforged() {
    }

    public static ItemStack convert(ItemStack stack) {
        if (stack.isEmpty()) return stack;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (!id.getNamespace().equals("zianutilities") || !id.getPath().startsWith("reforged_")) return stack;
        // The piece is the last underscore segment: reforged_netherite_boots gives boots and
        // therefore netherite boots, while reforged_iron_helmet gives a diamond helmet.
        String slot = id.getPath().substring(id.getPath().lastIndexOf('_') + 1);
        boolean netherite = id.getPath().startsWith("reforged_netherite_");
        Item target = switch (slot) {
            case "helmet" -> netherite ? Items.NETHERITE_HELMET : Items.DIAMOND_HELMET;
            case "chestplate" -> netherite ? Items.NETHERITE_CHESTPLATE : Items.DIAMOND_CHESTPLATE;
            case "leggings" -> netherite ? Items.NETHERITE_LEGGINGS : Items.DIAMOND_LEGGINGS;
            case "boots" -> netherite ? Items.NETHERITE_BOOTS : Items.DIAMOND_BOOTS;
            default -> null;
        };
        // An unrecognised suffix leaves the stack as it was, as the same instance.
        if (target == null) return stack;
        ItemStack replacement = new ItemStack(target, stack.getCount());
        // The count and the component patch carry over, so enchantments, damage and similar data
        // survive the swap.
        replacement.applyComponents(stack.getComponentsPatch());
        // Without a custom name, the old stack's displayed name is stored as one, so the piece
        // keeps its name after the swap.
        if (!stack.has(DataComponents.CUSTOM_NAME)) {
            replacement.set(DataComponents.CUSTOM_NAME, stack.getHoverName());
        }
        return replacement;
    }

    private static int convert(Container container) {
        int converted = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack old = container.getItem(slot);
            ItemStack replacement = convert(old);
            // Identity check: convert returns the very same stack when it has nothing to change.
            if (replacement != old) {
                container.setItem(slot, replacement);
                converted++;
            }
        }
        // The container is marked changed only when at least one slot was replaced.
        if (converted > 0) container.setChanged();
        return converted;
    }

    private static void migrate(ServerPlayer player) {
        int converted = convert(player.getInventory()) + convert(player.getEnderChestInventory());
        AbstractContainerMenu menu = player.containerMenu;
        // Menu slots backed by the already converted inventory now hold vanilla stacks, so they
        // are not counted again.
        for (Slot slot : menu.slots) {
            ItemStack old = slot.getItem();
            ItemStack replacement = convert(old);
            if (replacement != old) {
                slot.set(replacement);
                converted++;
            }
        }
        // The stack on the cursor is not in any slot, so it is checked separately.
        ItemStack carried = menu.getCarried();
        ItemStack replacement = convert(carried);
        if (replacement != carried) {
            menu.setCarried(replacement);
            converted++;
        }
        // Syncs the open menu and saves every player, but only when something was converted.
        if (converted > 0) {
            menu.broadcastChanges();
            player.getServer().getPlayerList().saveAll();
        }
    }

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) migrate(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            // Keyed to the player's own tick count, so each player is migrated every 20 of its
            // ticks.
            if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) migrate(player);
        });
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            // Only item entities on the server side are converted.
            if (!event.getLevel().isClientSide() && event.getEntity() instanceof ItemEntity itemEntity) {
                ItemStack old = itemEntity.getItem();
                ItemStack replacement = convert(old);
                if (replacement != old) itemEntity.setItem(replacement);
            }
        });
    }
}
