package com.solnorel.zianutilities.neoforge;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.zianutilities.core.gui.ResponsiveLayout;
import com.solnorel.zianutilities.neoforge.breeding.BreedingNetwork;
import com.solnorel.zianutilities.neoforge.breeding.client.BreedingCurrencyScreen;
import com.solnorel.zianutilities.neoforge.equipment.ImportedEquipment;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.*;
import net.minecraft.world.item.component.ItemLore;
import org.bukkit.Bukkit;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class ZianUtilitiesTest {
    @TempDir Path dir;

    static Item item(String path) { return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("zianutilities", path)); }

    /** Lets the next message read messages.json at once instead of waiting out the 5-second throttle. */
    static void readNow() throws Exception {
        Field next = Messages.class.getDeclaredField("nextRead");
        next.setAccessible(true);
        next.set(null, Long.MIN_VALUE);
    }

    static void edit(Path file, String text, int stamp) throws Exception {
        Files.writeString(file, text);
        Files.setLastModifiedTime(file, FileTime.fromMillis(stamp * 1000L));
        readNow();
    }

    @Test void chatPrefixIsWrittenReloadedAndKept() throws Exception {
        Path file = dir.resolve("config/zianutilities/messages.json");
        readNow();
        Example ex = new Example(dir);
        assertEquals("> \u2726 Rassvet \u00bb Crianza no disponible o sin permiso\n", ex.run("/crianza"));
        assertEquals("Rassvet", com.google.gson.JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("prefix").getAsString());
        // Within 5 seconds of a read the file is not looked at again.
        Files.writeString(file, "{\"prefix\": \"Zian\"}");
        assertTrue(ex.run("/crianza").startsWith("> \u2726 Rassvet \u00bb"));
        edit(file, "{\"prefix\": \"Zian\"}", 2);
        assertTrue(ex.run("/crianza").startsWith("> \u2726 Zian \u00bb"));
        int stamp = 3;
        for (String bad : List.of("{", "{\"prefix\": \" \"}", "{\"prefix\": \"" + "x".repeat(33) + "\"}", "{\"prefix\": \"a\\u0007\"}")) {
            edit(file, bad, stamp++);
            assertTrue(ex.run("/crianza").startsWith("> \u2726 Zian \u00bb"), bad);
        }
        Component once = Messages.format(Component.literal("hola"));
        assertEquals("\u2726 Zian \u00bb hola", Messages.format(once).getString());
        ex.stop();
    }

    @Test void tooltipsStyleOnlyTheModsItems() throws Exception {
        Example ex = new Example(dir);
        Item.Properties p = new Item.Properties();
        List<Item> kinds = List.of(new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, p), new SwordItem(Tiers.DIAMOND, p), new SpawnEggItem(p), new Item(p));
        List<String> flavours = List.of("Una promesa de protecci\u00f3n acompa\u00f1a cada paso.", "Forjado para escribir tu pr\u00f3xima aventura.",
                "Una criatura aguarda al otro lado del sello.", "Un vestigio de historias a\u00fan por descubrir.");
        for (int i = 0; i < kinds.size(); i++) {
            BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath("zianutilities", "test_" + i), kinds.get(i));
            assertEquals("item.zianutilities.test_" + i + "   {color=#FFAA00 bold }\n" + flavours.get(i) + "   {color=#AAAAAA }\n", ex.run("tooltip zianutilities:test_" + i));
        }
        // Imported equipment keeps its colour and its own lore line only; other mods' items are left alone.
        assertEquals("Espada C\u00f3smica   {color=#48E4DA bold }\nSu filo guarda el brillo de las estrellas.   {color=#AAAAAA italic}\n", ex.run("tooltip zianutilities:cosmic_sword"));
        assertEquals("item.minecraft.diamond_sword   {}\n", ex.run("tooltip minecraft:diamond_sword"));
        // Lore replaces the flavour line; a player-given name keeps its own style.
        ItemStack named = new ItemStack(item("test_3"));
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Reliquia"));
        named.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("De la abuela"))));
        List<Component> lines = named.getTooltipLines(Item.TooltipContext.EMPTY, ex.player, TooltipFlag.NORMAL);
        assertEquals(List.of("Reliquia", "De la abuela"), lines.stream().map(Component::getString).toList());
        assertFalse(lines.get(0).getStyle().isBold());
        ex.stop();
    }

    @Test void equipmentIsRegisteredAndReforgedPiecesConvert() throws Exception {
        Example ex = new Example(dir);
        StringBuilder tiers = new StringBuilder();
        for (String id : List.of("dark_lightning_sword", "dark_lightning_axe", "dark_lightning_pickaxe", "cosmic_sword", "frost_axe", "molten_mace", "poison_dagger", "reapers_scythe", "storm_katana")) {
            Tier tier = ((TieredItem) item(id)).getTier();
            tiers.append(tier == Tiers.NETHERITE ? 'N' : tier == Tiers.DIAMOND ? 'D' : tier.getUses() == 2031 ? 'P' : '?');
        }
        assertEquals("NNNPDPDPD", tiers.toString());
        assertInstanceOf(PickaxeItem.class, item("dark_lightning_pickaxe"));
        assertInstanceOf(AxeItem.class, item("frost_axe"));
        Map.of("dark_lightning_helmet", "#79B8FF", "dark_lightning_book", "#79B8FF", "reapers_scythe", "#C979FF", "molten_mace", "#F2CB68",
                "poison_dagger", "#88D868", "frost_axe", "#48E4DA", "reforged_netherite_boots", "#C979FF")
                .forEach((id, colour) -> assertEquals("color=" + colour + " bold ", new ItemStack(item(id)).getHoverName().getStyle().toString(), id));
        assertEquals("Peto del Rayo Oscuro", new ItemStack(item("dark_lightning_chestplate")).getHoverName().getString());
        // Only the lightning set carries the lightning-texture flag.
        assertEquals(List.of(true, false), List.of(((ImportedEquipment.NamedArmor) item("dark_lightning_boots")).mesh, ((ImportedEquipment.NamedArmor) item("reforged_iron_boots")).mesh));
        // Netherite base defence, plus one for the retired netherite set.
        assertEquals(List.of(8, 3, 4), List.of(((ArmorItem) item("dark_lightning_chestplate")).getDefense(), ((ArmorItem) item("reforged_iron_helmet")).getDefense(), ((ArmorItem) item("reforged_netherite_helmet")).getDefense()));

        ItemStack old = new ItemStack(item("reforged_iron_helmet"));
        old.set(DataComponents.DAMAGE, 5);
        old.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Vieja"))));
        ex.player.getInventory().setItem(3, old);
        ex.player.getEnderChestInventory().setItem(0, new ItemStack(item("reforged_netherite_chestplate")));
        SimpleContainer chest = new SimpleContainer(1);
        chest.setItem(0, new ItemStack(item("reforged_diamond_leggings")));
        ex.player.containerMenu = new AbstractContainerMenu() {};
        ex.player.containerMenu.slots.add(new Slot(chest, 0, 0, 0));
        ex.player.containerMenu.setCarried(new ItemStack(item("reforged_golden_boots")));
        ItemStack named = new ItemStack(item("reforged_leather_boots"));
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Botas de Ana"));
        ItemEntity dropped = new ItemEntity(ex.server.overworld(), 0, 64, 0, named);
        ex.server.overworld().addFreshEntity(dropped);
        assertEquals(List.of(Items.DIAMOND_BOOTS, "Botas de Ana"), List.of(dropped.getItem().getItem(), dropped.getItem().getHoverName().getString()));
        ex.run("tick 20");
        ItemStack now = ex.player.getInventory().getItem(3);
        assertEquals(List.of(Items.DIAMOND_HELMET, 5, "Vieja", "Casco reforjado de hierro"),
                List.of(now.getItem(), now.get(DataComponents.DAMAGE), now.get(DataComponents.LORE).lines().get(0).getString(), now.getHoverName().getString()));
        assertEquals(List.of(Items.NETHERITE_CHESTPLATE, Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS), List.of(ex.player.getEnderChestInventory().getItem(0).getItem(),
                chest.getItem(0).getItem(), ex.player.containerMenu.getCarried().getItem()));
        ex.stop();
    }

    @Test void hybridServersOpenTheCommandRoots() throws Exception {
        org.bukkit.entity.Player online = new org.bukkit.entity.Player();
        Bukkit.pluginManager = null;
        Bukkit.online.add(online);
        new Example(dir.resolve("plain")).stop();
        assertEquals(0, online.recalculated);

        new Example(dir.resolve("hybrid"), "--hybrid").stop();
        var manager = Bukkit.pluginManager;
        for (String node : List.of("minecraft.command.ZianUtilities", "minecraft.command.crianza"))
            assertEquals(List.of(PermissionDefault.TRUE, PermissionDefault.TRUE), List.of(manager.getPermission(node).getDefault(), manager.effective.get(node)));
        assertEquals(List.of(1, 1), List.of(online.recalculated, online.commandUpdates));
        // On the next start an existing node gets its default changed, not added again.
        manager.getPermission("minecraft.command.crianza").setDefault(PermissionDefault.OP);
        manager.effective.clear();
        new Example(dir.resolve("hybrid")).stop();
        assertEquals(PermissionDefault.TRUE, manager.effective.get("minecraft.command.crianza"));
        assertEquals(2, online.recalculated);
        Bukkit.pluginManager = null;
    }

    @Test void smallWindowsScaleTheCanvasAndMapClicksBack() throws Exception {
        Example ex = new Example(dir, "--window", "240x135");
        List<String> chosen = new ArrayList<>();
        List<BreedingNetwork.Currency> currencies = List.of(new BreedingNetwork.Currency("minecraft:diamond", 5, 3), new BreedingNetwork.Currency("minecraft:clock", 10, -1));
        Minecraft.getInstance().setScreen(new BreedingCurrencyScreen(null, currencies, chosen::add));
        GuiGraphics drawn = new GuiGraphics();
        Minecraft.getInstance().screen.render(drawn, -1, -1, 0);
        // 560x380 designed for 240x135: scale 135/380, so a 476-wide row is drawn 169 wide.
        assertTrue(drawn.drawn.stream().anyMatch(d -> d.widget != null && d.width == 169 && d.text.toString().equals("item.minecraft.diamond \u00b7 5 min \u00b7 saldo 3")));
        assertEquals("", ex.run("click item.minecraft.clock \u00b7 10 min \u00b7 saldo no disponible"));
        assertEquals(List.of("minecraft:clock"), chosen);
        ex.stop();
    }

    @Test void fitKeepsScaleAtMostOneCentresTheRoomAndRefusesBadSizes() {
        ResponsiveLayout big = ResponsiveLayout.fit(800, 600, 400, 400);
        assertEquals(List.of(1.0, 800, 600, 0.0, 0.0), List.of(big.scale(), big.width(), big.height(), big.x(), big.y()));
        ResponsiveLayout small = ResponsiveLayout.fit(100, 30, 100, 100);
        assertEquals(List.of(0.3, 333, 100), List.of(small.scale(), small.width(), small.height()));
        assertEquals(100, 2 * small.x() + small.width() * small.scale(), 1e-9);
        assertEquals(30, 2 * small.y() + small.height() * small.scale(), 1e-9);
        assertEquals(333, small.mouseX(100 - small.x()), 1e-9);
        for (int[] bad : new int[][] {{0, 10, 10, 10}, {10, -1, 10, 10}, {10, 10, 0, 10}, {10, 10, 10, -5}})
            assertThrows(IllegalArgumentException.class, () -> ResponsiveLayout.fit(bad[0], bad[1], bad[2], bad[3]));
    }
}
