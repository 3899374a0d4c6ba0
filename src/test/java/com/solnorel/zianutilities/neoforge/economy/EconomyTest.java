/*
 * Exercises breeding acceleration against the avecoins wallet. It covers which currencies are
 * offered, how an unreadable balance is shown, how units are bounded and charged, what
 * AvecoinsEconomyPort returns, and how things behave when the wallet mod is absent. start() writes
 * a config that only enables breeding, so the per-unit rates and the 12 h base and 2 h minimum
 * seen in the outputs are not set by this test. WalletApi's private BALANCES map is changed by
 * reflection to make one balance unreadable.
 */
package com.solnorel.zianutilities.neoforge.economy;

import static org.junit.jupiter.api.Assertions.*;

import avecoins.api.WalletApi;
import com.solnorel.zianutilities.core.economy.EconomyBalanceResult;
import com.solnorel.zianutilities.core.economy.EconomyMutationResult;
import com.solnorel.zianutilities.core.economy.EconomyOperation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class EconomyTest {
    static final String COPPER = "avecoins:coppercoin", GOLD = "avecoins:goldcoin", PARTY = "bulbasaur gender=male; bulbasaur gender=female";
    @TempDir Path dir;

    Example start(String... args) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/zianutilities-breeding.json"), "{\"enabled\": true}");
        return new Example(dir, args);
    }

    /**
     * Takes the last space-separated token of the start output, e.g. "... reservada: abc\n" gives
     * "abc".
     */
    static String id(String started) { return started.substring(started.lastIndexOf(' ') + 1).trim(); }

    /**
     * Uses find, so the pattern may match anywhere in the output.
     */
    static void has(String out, String regex) { assertTrue(Pattern.compile(regex).matcher(out).find(), out); }

    @Test void managedCurrenciesAreOfferedAndCharged() throws Exception {
        // ironcoin and the others are configured but not managed by the wallet; "other" is managed but not configured.
        Example ex = start("--op", "4", "--party", PARTY, "--wallet", COPPER + "=1000," + GOLD + "=5,avecoins:other=3");
        UUID me = ex.player.getUUID();
        String job = id(ex.run("/crianza start 1 2"));
        assertEquals(COPPER + " " + GOLD + "\n", ex.run("suggest /crianza accelerate " + job + " "));
        // A balance that the wallet cannot read is shown as unavailable.
        Field field = WalletApi.class.getDeclaredField("BALANCES"); field.setAccessible(true);
        // Putting null for gold in the player's balance map makes that balance unreadable until it
        // is restored below.
        @SuppressWarnings("unchecked") Map<String, Long> mine = ((Map<UUID, Map<String, Long>>) field.get(null)).get(me);
        mine.put(GOLD, null);
        ex.run("/crianza"); ex.run("click Mis crianzas (1/2)"); ex.run("click Acelerar con Moneda de Cobre");
        String picker = ex.run("screen");
        has(picker, "coppercoin · 2 min · saldo 1000\\]\n.*goldcoin · 10 min · saldo no disponible\\]\n\\[Volver\\]");
        mine.put(GOLD, 5L);

        // Six gold against a balance of 5 is rejected without charging.
        has(ex.run("/crianza accelerate " + job + " " + GOLD + " 6"), "Saldo insuficiente o moneda rechazada");
        assertEquals(5, WalletApi.balance(me, GOLD));
        // An empty reply means success: 2 gold at 10 min each takes 20 min off the 12 h, hence 11h
        // 40m.
        assertEquals("", ex.run("/crianza accelerate " + job + " " + GOLD + " 2"));
        assertEquals(3, WalletApi.balance(me, GOLD));
        has(ex.run("/crianza status"), "ACTIVE · (11h 40m 00s|11h 39m 5\\ds)");
        // Units past the minimum are refused; those that reach it are charged once and stop there.
        has(ex.run("/crianza accelerate " + job + " " + COPPER + " 291"), "Unidades inválidas: de 1 a 290");
        // 700 minutes remain, 580 of them above the 2 h minimum, which is 290 units at 2 min per
        // copper; charging them leaves 710 of 1000.
        assertEquals("", ex.run("/crianza accelerate " + job + " " + COPPER + " 290"));
        assertEquals(710, WalletApi.balance(me, COPPER));
        has(ex.run("/crianza status"), "ACTIVE · (2h 00m 00s|1h 59m 5\\ds)");
        has(ex.run("/crianza accelerate " + job + " " + COPPER + " 1"), "La crianza ya está en su tiempo mínimo");
        assertEquals(710, WalletApi.balance(me, COPPER));
        // The job lists all three purchases in order: the rejected 6, then the applied 2 and 290.
        has(ex.run("/ZianUtilities breeding-admin inspect " + job), "units=6, .*payment=REJECTED.*units=2, .*payment=APPLIED.*units=290, .*payment=APPLIED\\]\\]");
    }

    @Test void portOutcomes() {
        UUID player = UUID.randomUUID();
        WalletApi.setCurrencies(Set.of(COPPER));
        WalletApi.setBalance(player, COPPER, 10);
        AvecoinsEconomyPort port = new AvecoinsEconomyPort();
        // A repeated operation id is charged once.
        EconomyOperation operation = new EconomyOperation(UUID.randomUUID(), player, COPPER, 4);
        // The repeat returns the same Applied result, but only 4 leaves the balance once: 10
        // becomes 6.
        assertSame(EconomyMutationResult.Applied.INSTANCE, port.debit(operation));
        assertSame(EconomyMutationResult.Applied.INSTANCE, port.debit(operation));
        assertEquals(new EconomyBalanceResult.Available(6), port.balance(player, COPPER));
        // 7 exceeds the 6 left; gold is not among the wallet's currencies, so debiting it is
        // refused and its balance unavailable.
        assertEquals(new EconomyMutationResult.Rejected("INSUFFICIENT_BALANCE"), port.debit(new EconomyOperation(UUID.randomUUID(), player, COPPER, 7)));
        assertEquals(new EconomyMutationResult.Rejected("UNKNOWN_CURRENCY"), port.debit(new EconomyOperation(UUID.randomUUID(), player, GOLD, 1)));
        assertInstanceOf(EconomyBalanceResult.Unavailable.class, port.balance(player, GOLD));
    }

    @Test void withoutTheWalletNothingIsOfferedAndStartsStayFree() throws Exception {
        // Removing avecoins from the loaded mods before start makes the contract probe report it
        // incompatible.
        ModList.get().loaded.remove("avecoins");
        Example ex = start("--party", PARTY);
        assertFalse(AvecoinsContractProbe.inspect().compatible());
        String job = id(ex.run("/crianza start 1 2"));
        // No currency is suggested, naming one is refused, and the jobs tab says none are
        // configured, yet the job still starts.
        assertEquals("\n", ex.run("suggest /crianza accelerate " + job + " "));
        has(ex.run("/crianza accelerate " + job + " " + COPPER + " 1"), "Moneda desconocida o deshabilitada");
        ex.run("/crianza"); ex.run("click Mis crianzas (1/1)");
        has(ex.run("screen"), "No hay monedas de aceleración configuradas");
    }
}
