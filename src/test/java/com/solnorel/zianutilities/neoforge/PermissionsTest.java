/*
 * Tests who may reach the breeding commands, through command output, suggestions and
 * UtilitiesPermissions.allows, across several Example runs on the same temp directory. start()
 * writes a breeding config with maxSlots 3 before each Example is built, so every run starts from
 * it. The first test follows owner-bound job labels through restarts and checks operator levels
 * for the player and for a console source. The second installs LuckPermsMod nodes, which override
 * levels and raise the slot limit. The AfterEach hook uninstalls them so nodes never carry into
 * the next test.
 */
package com.solnorel.zianutilities.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import avecoins.api.WalletApi;
import luckpermsmod.LuckPermsMod;
import net.minecraft.commands.CommandSourceStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class PermissionsTest {
    /**
     * Parsed as a two-Pokémon party, slot 1 male and slot 2 female, the pair used by /crianza
     * start 1 2.
     */
    private static final String PAIR = "bulbasaur gender=male; bulbasaur gender=female";
    private static final String COIN = "avecoins:coppercoin";

    @TempDir Path dir;

    @AfterEach
    void noLuckPerms() throws Exception {
        // LuckPermsMod.install is a static call, so its nodes would otherwise stay in effect for
        // later tests.
        LuckPermsMod.uninstall();
    }

    private Example start(String... args) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The config is written before the Example is constructed so startup already reads it;
        // maxSlots 3 caps the slots.N check in the second test.
        Files.writeString(dir.resolve("config/zianutilities-breeding.json"), "{\"enabled\": true, \"maxSlots\": 3}");
        return new Example(dir, args);
    }

    /** The label that /crianza status shows for the player's only job. */
    private static String label(Example ex) {
        // Captures the word characters between "» " and " · ACTIVE"; find() takes the first match,
        // which is why this fits a single active job.
        Matcher m = Pattern.compile("» (\\w+) · ACTIVE").matcher(ex.run("/crianza status"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void labelsWorkForTheirOwnerAcrossRestartsAndAdminNeedsLevelTwo() throws Exception {
        // --op 0 makes the player a plain player with no operator level.
        Example ex = start("--op", "0", "--party", PAIR);
        assertTrue(ex.run("/crianza start 1 2").contains("Crianza reservada: "));
        String mine = label(ex);
        // A plain player has /crianza but not breeding-admin, which stays hidden.
        assertEquals("crianza\n", ex.run("suggest /ZianUtilities "));
        // For a plain player the admin subcommand is reported as unknown rather than as forbidden.
        assertTrue(ex.run("/ZianUtilities breeding-admin inspect " + mine).startsWith("> Comando desconocido: breeding-admin"));
        ex.stop();

        // --name Alex gives a second player with its own UUID and job, while the first job stays
        // on disk in dir.
        ex = start("--name", "Alex", "--op", "0", "--party", PAIR);
        ex.run("/crianza start 1 2");
        String alex = label(ex);
        String alexId = ex.player.getUUID().toString();
        // Both suggestion lists hold only Alex's own label, never the first player's.
        assertEquals(alex + "\n", ex.run("suggest /crianza claim "));
        assertEquals(alex + "\n", ex.run("suggest /crianza accelerate "));
        assertEquals("> Todavía falta tiempo\n", ex.run("/crianza claim " + alex));
        // Another owner's label is refused outside breeding-admin.
        assertEquals("> Crianza desconocida: " + mine + "\n", ex.run("/crianza cancel " + mine));
        ex.stop();

        // After a restart the label from before is still accepted, before status names it again.
        ex = start("--op", "0", "--wallet", COIN + "=100");
        assertEquals("", ex.run("/crianza accelerate " + mine + " " + COIN + " 30"));
        // Accelerating with 30 coins prints nothing and leaves 70 of the 100 in the wallet.
        assertEquals(70, WalletApi.balance(ex.player.getUUID(), COIN));
        assertEquals("", ex.run("/crianza cancel " + mine));
        // A job that is already cancelled cannot be cancelled again.
        assertEquals("> No se puede cancelar esta operación\n", ex.run("/crianza cancel " + mine));
        ex.stop();

        // An operator reaches breeding-admin and any owner's label.
        ex = start("--op", "4");
        assertTrue(ex.run("/ZianUtilities breeding-admin inspect " + alex).startsWith("> " + alex + " owner=" + alexId + " state=ACTIVE"));
        assertTrue(ex.run("/ZianUtilities breeding-admin complete " + alex).startsWith("> Crianza adelantada"));
        assertEquals("> Crianza desconocida: nope\n", ex.run("/ZianUtilities breeding-admin inspect nope"));
        assertEquals("crianza breeding-admin\n", ex.run("suggest /ZianUtilities "));
        // The order of the suggestions is not fixed, so the regex accepts both labels in either
        // order.
        assertTrue(ex.run("suggest /ZianUtilities breeding-admin inspect ").matches("(" + mine + " " + alex + "|" + alex + " " + mine + ")\n"));
        // The console needs level 2.
        var commands = ex.server.getCommands();
        // A console source at permission level 0 gets no subcommand suggestions and no
        // admin.breeding.
        CommandSourceStack console = new CommandSourceStack(ex.server, null, "Console", 0);
        assertEquals(List.of(), commands.suggest(console, "ZianUtilities "));
        assertFalse(UtilitiesPermissions.allows(console, "admin.breeding", true));
        // The same source at level 2 passes both checks.
        console = new CommandSourceStack(ex.server, null, "Console", 2);
        assertEquals(List.of("breeding-admin"), commands.suggest(console, "ZianUtilities "));
        assertTrue(UtilitiesPermissions.allows(console, "admin.breeding", true));
        assertTrue(commands.suggest(console, "ZianUtilities breeding-admin inspect ").containsAll(List.of(mine, alex)));
        ex.stop();
    }

    @Test
    void luckPermsNodesWinOverLevelsAndRaiseSlots() throws Exception {
        // An explicit FALSE denies an operator, on the node itself or on the parent admin node.
        for (String node : List.of("zianutilities.breeding.admin", "zianutilities.admin")) {
            // A false node denies the op-4 player, whether it is set on breeding.admin itself or
            // on the parent admin node; the node name is the failure message.
            Example ex = start("--op", "4", "--perms", node + "=false");
            assertEquals("crianza\n", ex.run("suggest /ZianUtilities "), node);
            ex.stop();
        }
        // An explicit TRUE grants a plain player; FALSE on use takes /crianza away.
        Example ex = start("--op", "0", "--perms", "zianutilities.breeding.admin=true,zianutilities.breeding.use=false");
        assertEquals("breeding-admin\n", ex.run("suggest /ZianUtilities "));
        // With use=false, /crianza answers as an unknown command.
        assertTrue(ex.run("/crianza").startsWith("> Comando desconocido: crianza"));
        // Slots: default 1, vip 2, slots.N up to maxSlots (3 here).
        for (var slots : Map.of("", "0/1", "vip", "0/2", "3", "0/3").entrySet()) {
            // Each install replaces the player's node map before /crianza reopens the screen.
            LuckPermsMod.install(Map.of(ex.player.getUUID(), slots.getKey().isEmpty() ? Map.of()
                    : Map.of("zianutilities.breeding.slots." + slots.getKey(), true)));
            ex.run("/crianza");
            assertTrue(ex.run("screen").contains("Mis crianzas (" + slots.getValue() + ")"), slots.getKey());
        }
        ex.stop();
    }
}
