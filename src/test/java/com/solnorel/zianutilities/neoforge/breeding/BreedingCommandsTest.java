/*
 * Drives the breeding commands end to end through Example, with a five-Pokémon party, a coin
 * wallet and the job journal under world/data/zianutilities/breeding_v1. start() switches on
 * breeding in the generated config and reloads it, and it is called again for each restart on the
 * same temp dir so jobs persist. The tests cover start refusals and the journaled child,
 * accelerate payments and uncertain debits, and claims that block on a full PC or a missing
 * parent. They also cover recovery after a restart with the offline inspect and compact tools, and
 * the rejection or upgrade of configs on reload.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import static org.junit.jupiter.api.Assertions.*;

import avecoins.api.WalletApi;
import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonProperties;
import com.cobblemon.mod.common.api.storage.pc.PCStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class BreedingCommandsTest {
    /**
     * Slots 1–2 are a bulbasaur pair and 3–4 a charmander pair; slot 5 is an extra male bulbasaur,
     * used to hit a busy parent and a full slot count, and slot 6 is empty.
     */
    static final String PARTY = "bulbasaur gender=male; bulbasaur gender=female; charmander gender=male; charmander gender=female; bulbasaur gender=male";
    static final String COPPER = "avecoins:coppercoin", ADMIN = "/ZianUtilities breeding-admin ";
    @TempDir Path dir;

    // Starts (or restarts) the example with breeding enabled in its config and reloaded.
    Example start(String... args) throws Exception {
        Example ex = new Example(dir, args);
        Path config = dir.resolve("config/zianutilities-breeding.json");
        // Only the exact text "enabled": false is replaced, so a config that is already enabled
        // passes through unchanged on a restart.
        Files.writeString(config, Files.readString(config).replace("\"enabled\": false", "\"enabled\": true"));
        assertTrue(ex.run(ADMIN + "reload").contains("Configuración de crianza cargada"));
        return ex;
    }

    /**
     * The job id is the last space-separated token after "Crianza reservada: "; trim drops the
     * trailing newline.
     */
    static String id(String started) { assertTrue(started.contains("Crianza reservada: "), started); return started.substring(started.lastIndexOf(' ') + 1).trim(); }

    /**
     * Uses find(), so the regex may match anywhere in the output; the output is the failure
     * message.
     */
    static void has(String out, String regex) { assertTrue(Pattern.compile(regex).matcher(out).find(), out); }

    /**
     * ISO-8859-1 maps every byte to a character, so reading the journal as text cannot fail on
     * non-UTF-8 bytes.
     */
    String journal() throws Exception { return Files.readString(dir.resolve("world/data/zianutilities/breeding_v1/journal.wal"), StandardCharsets.ISO_8859_1); }

    @Test void startRefusalsStatusAndJournal() throws Exception {
        Example ex = start("--op", "4", "--party", PARTY);
        has(ex.run("/crianza start 1 6"), "Ranura vacía");
        has(ex.run("/crianza start 1 1"), "Elige dos padres distintos");
        String a = id(ex.run("/crianza start 1 2"));
        has(ex.run("/crianza start 2 5"), "Un padre ya tiene una crianza activa");
        id(ex.run("/crianza start 3 4"));
        has(ex.run("/crianza start 5 1"), "Todas tus ranuras están ocupadas");
        // Status shows the first 4 hex digits of the id without hyphens; the time may be exactly
        // 12h or a few seconds less if the clock moved.
        has(ex.run("/crianza status"), a.replace("-", "").substring(0, 4) + " · ACTIVE · (12h 00m 00s|11h 59m 5\\ds)");
        // The child is rolled once and journaled frozen with the reservation.
        has(journal(), "\"id\":\"" + a + "\",[^}]*\"child\":\\{\"schema\":1,\"uuid\":\"[0-9a-f-]{36}\",\"species\":\"cobblemon:bulbasaur\"");
    }

    @Test void accelerateJournalsBeforeTheDebitAndUncertainDebitsWaitForReview() throws Exception {
        Example ex = start("--op", "4", "--party", PARTY, "--wallet", COPPER + "=100");
        UUID me = ex.player.getUUID();
        String a = id(ex.run("/crianza start 1 2"));
        // 30 coins cut 60 minutes, moving the remaining time from 12h to 11h, so each coin here is
        // worth 2 minutes.
        assertEquals("", ex.run("/crianza accelerate " + a + " " + COPPER + " 30"));
        assertEquals(70, WalletApi.balance(me, COPPER));
        has(ex.run("/crianza status"), "ACTIVE · (11h 00m 00s|10h 59m 5\\ds)");
        String journal = journal();
        // ACCELERATING is written to the journal before payment APPLIED, so a crash between the
        // two leaves evidence of the attempt.
        assertTrue(journal.indexOf("\"status\":\"ACCELERATING\"") > 0 && journal.indexOf("\"status\":\"ACCELERATING\"") < journal.indexOf("\"payment\":\"APPLIED\""));
        // 200 is more than the 70 left; both the balance and the remaining time stay where they
        // were.
        has(ex.run("/crianza accelerate " + a + " " + COPPER + " 200"), "Saldo insuficiente o moneda rechazada");
        assertEquals(70, WalletApi.balance(me, COPPER));
        has(ex.run("/crianza status"), "ACTIVE · (11h 00m 00s|10h 59m 5\\ds)");
        // A wallet whose debit fails leaves its outcome unknown: the job waits for review, never charged again.
        Field field = WalletApi.class.getDeclaredField("BALANCES"); field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, Map<String, Long>> balances = (Map<UUID, Map<String, Long>>) field.get(null);
        // Map.of is immutable, so the wallet's write fails during the debit and its outcome cannot
        // be known.
        balances.put(me, Map.of(COPPER, 70L));
        has(ex.run("/crianza accelerate " + a + " " + COPPER + " 1"), "Cobro incierto: necesita revisión");
        // A mutable balance is back, yet the retry is refused because the purchase now waits for
        // review.
        balances.put(me, new HashMap<>(Map.of(COPPER, 70L)));
        has(ex.run("/crianza accelerate " + a + " " + COPPER + " 1"), "Compra no disponible o ya procesada");
        has(ex.run("/crianza cancel " + a), "No se puede cancelar esta operación");
        // Ticks never settle the uncertain debit: the balance stays 70.
        ex.run("tick 40");
        assertEquals(70, WalletApi.balance(me, COPPER));
        // The payment history shows the refused 200-coin attempt as REJECTED, then the failed
        // 1-coin debit as UNCERTAIN.
        has(ex.run(ADMIN + "inspect " + a), "state=UNCERTAIN reason=PAYMENT .*payment=REJECTED.*payment=UNCERTAIN");
        // "short" has 5 characters and the other string 257, each outside the 8–256 range.
        for (String evidence : new String[] {"short", "x".repeat(257)}) has(ex.run(ADMIN + "resolve-debit " + a + " true " + evidence), "Evidencia: 8–256 caracteres");
        // Confirming the debit happened (true) makes the job ACTIVE with payment APPLIED and takes
        // the 1 coin's 2 minutes off: 11h00m to 10h58m.
        has(ex.run(ADMIN + "resolve-debit " + a + " true wallet log #42"), "Revisión registrada");
        has(ex.run(ADMIN + "inspect " + a), "state=ACTIVE reason=Operator: Steve · wallet log #42 .*payment=APPLIED\\]\\]");
        has(ex.run("/crianza status"), "ACTIVE · (10h 58m 00s|10h 57m 5\\ds)");
        // Once reviewed, no uncertain debit remains to resolve.
        has(ex.run(ADMIN + "resolve-debit " + a + " true wallet log #42"), "No hay cobro incierto");
    }

    @Test void claimBlocksOnFullPcOrMissingParentsThenDeliversOnce() throws Exception {
        Example ex = start("--op", "4", "--party", PARTY);
        // b is cancelled at once, which frees slots 3 and 4 for a new job, and a second cancel of
        // b is refused.
        String a = id(ex.run("/crianza start 1 2")), b = id(ex.run("/crianza start 3 4"));
        has(ex.run("/crianza claim " + a), "Todavía falta tiempo");
        assertEquals("", ex.run("/crianza cancel " + b));
        id(ex.run("/crianza start 3 4"));
        has(ex.run("/crianza cancel " + b), "No se puede cancelar esta operación");
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(ex.player);
        Pokemon filler = PokemonProperties.parse("magnemite").create();
        while (pc.add(filler)) filler = PokemonProperties.parse("magnemite").create();
        // complete ends the wait at once, but delivery blocks on the full PC.
        has(ex.run(ADMIN + "complete " + a), "Crianza adelantada para prueba");
        has(ex.run(ADMIN + "inspect " + a), "state=BLOCKED reason=PC_FULL");
        // Freeing one PC slot leaves the next missing condition: the father is removed from the
        // party.
        pc.remove(pc.iterator().next());
        var party = Cobblemon.INSTANCE.getStorage().getParty(ex.player);
        Pokemon father = party.get(0);
        party.remove(father);
        ex.run("/crianza claim " + a);
        has(ex.run(ADMIN + "inspect " + a), "state=BLOCKED reason=PARENTS_NOT_OWNED");
        party.add(father);
        // With both parents back, a claim moves the job to DELIVERING and the next ticks finish
        // it.
        ex.run("/crianza claim " + a);
        has(ex.run("/crianza status"), "DELIVERING");
        has(ex.run("tick 20"), "Crianza completada: tu Pokémon está guardado en el PC");
        // The child UUID journaled at start must be in the live PC and in the saved pcstore file.
        Matcher child = Pattern.compile("\"child\":\\{\"schema\":1,\"uuid\":\"([0-9a-f-]{36})\"").matcher(journal());
        assertTrue(child.find());
        assertNotNull(pc.get(UUID.fromString(child.group(1))));
        assertTrue(Files.readString(dir.resolve("world/pokemon/pcstore/" + ex.player.getUUID() + ".json")).contains(child.group(1)));
        has(ex.run(ADMIN + "inspect " + a), "state=DELIVERED");
        // A delivered job cannot be claimed again, so the child is handed over only once.
        has(ex.run("/crianza claim " + a), "Entrega no disponible");
    }

    @Test void restartKeepsJobsAndReviewsInterruptedOnes() throws Exception {
        Example ex = start("--op", "4", "--party", PARTY);
        String a = id(ex.run("/crianza start 1 2")), b = id(ex.run("/crianza start 3 4"));
        // complete puts a into DELIVERING; the child is then taken out of the PC before stop, so
        // the delivery cannot be verified after the restart.
        ex.run(ADMIN + "complete " + a);
        has(ex.run("/crianza status"), "DELIVERING");
        // The server stops before verifying; the child left the PC meanwhile, so its delivery is not proven.
        PCStore pc = Cobblemon.INSTANCE.getStorage().getPC(ex.player);
        Pokemon child = pc.iterator().next();
        pc.remove(child);
        ex.stop();
        Path wal = dir.resolve("world/data/zianutilities/breeding_v1/journal.wal");
        // A debit caught in flight: the job was journaled ACCELERATING and the server stopped.
        try (BreedingStore store = new BreedingStore(wal)) {
            store.put(store.jobs.get(UUID.fromString(b)).begin(new BreedingJob.Purchase(UUID.randomUUID(), COPPER, 1, 120_000, 120_000, BreedingJob.Payment.PENDING), store.now()));
        }
        ex = start("--op", "4");
        // At startup, a job left mid-purchase becomes UNCERTAIN for PAYMENT.
        has(ex.run(ADMIN + "inspect " + b), "state=UNCERTAIN reason=PAYMENT ");
        has(ex.run(ADMIN + "inspect " + a), "state=DELIVERING");
        ex.run("tick 20");
        // a stays DELIVERING until a tick checks the PC; the child is missing, so the job becomes
        // UNCERTAIN with DELIVERY_NOT_PROVEN.
        has(ex.run(ADMIN + "inspect " + a), "state=UNCERTAIN reason=DELIVERY_NOT_PROVEN");
        has(ex.run(ADMIN + "resolve-delivery " + a + " false short"), "Evidencia: 8–256 caracteres");
        // b's uncertainty is about payment, so a delivery review of b is refused.
        has(ex.run(ADMIN + "resolve-delivery " + b + " false not in the pc"), "No hay entrega incierta");
        // Never retried while the child's UUID is present.
        PCStore restarted = Cobblemon.INSTANCE.getStorage().getPC(ex.player);
        restarted.add(child);
        // While the child's UUID is in the PC, marking it undelivered is refused, so the child
        // cannot be created twice.
        has(ex.run(ADMIN + "resolve-delivery " + a + " false not in the pc"), "El UUID ya está presente");
        restarted.remove(child);
        has(ex.run(ADMIN + "resolve-delivery " + a + " false not in the pc"), "Revisión de entrega registrada");
        // Ready again: the tick delivers it by itself, but only while its owner is online.
        ex.server.getPlayerList().getPlayers().remove(ex.player);
        ex.run("tick 40");
        has(ex.run(ADMIN + "inspect " + a), "state=ACTIVE reason=Operator: not in the pc ");
        ex.server.getPlayerList().getPlayers().add(ex.player);
        ex.run("tick 20");
        // Back online, the ticks deliver a by themselves and its child reaches the PC again.
        has(ex.run("tick 20"), "Crianza completada");
        assertNotNull(restarted.get(child.getUuid()));
        has(ex.run(ADMIN + "resolve-delivery " + a + " true not in the pc"), "No hay entrega incierta");
        ex.stop();

        // The offline tools on the journal that the server wrote.
        ByteArrayOutputStream out = new ByteArrayOutputStream(); PrintStream console = System.out; System.setOut(new PrintStream(out));
        try {
            BreedingStorageMaintenance.main(new String[] {"inspect", wal.toString()});
            BreedingStorageMaintenance.main(new String[] {"compact-offline", wal.toString()});
        } finally { System.setOut(console); }
        // inspect reports 2 jobs, 1 pending and 1 receipt id, and compact-offline prints a JSON
        // line with byte sizes and the 2 jobs.
        has(out.toString(), " jobs=2 pending=1 receiptIds=1\n\\{\"beforeBytes\":\\d+,\"afterBytes\":\\d+,\"jobs\":2,");
        ex = start("--op", "4");
        // After compaction a restart still restores both jobs' states.
        has(ex.run(ADMIN + "inspect " + a), "state=DELIVERED");
        has(ex.run(ADMIN + "inspect " + b), "state=UNCERTAIN reason=PAYMENT ");
    }

    @Test void reloadRefusesInvalidConfigsAndUpgradesTheLegacyOne() throws Exception {
        Example ex = start("--op", "4", "--party", PARTY);
        Path config = dir.resolve("config/zianutilities-breeding.json");
        // The generated config uses 720 base minutes, 12h, the time shown by status.
        has(Files.readString(config), "\"baseMinutes\": 720,[\\s\\S]*\"avecoins:netheriteticket\": 220");
        // Each bad file is paired with the text its reload must print; "^> .*" anchors it to the
        // first reply line.
        Map<String, String> bad = Map.of("{\"enabled\": false, \"minimumMinutes\": 60}", "Configuración de crianza inválida",
                "{\"enabled\": false, \"enabled\": false}", "Clave duplicada: enabled", "{\"enabled\": false} {}", "JSON adicional");
        for (var e : bad.entrySet()) {
            Files.writeString(config, e.getKey());
            has(ex.run(ADMIN + "reload"), "^> .*" + e.getValue());
        }
        // The last good config stays: breeding is still enabled.
        id(ex.run("/crianza start 1 2"));
        // A legacy file with baseMinutes 1440 (24h) is accepted and rewritten to the 720-minute
        // layout.
        String legacy = "{\"enabled\": true, \"baseMinutes\": 1440, \"currencyReductionsMinutes\": {\"avecoins:coppercoin\": 2, \"avecoins:diamondcoin\": 20, \"avecoins:netheriteticket\": 220}}";
        Files.writeString(config, legacy);
        has(ex.run(ADMIN + "reload"), "cargada");
        // The legacy text is kept byte for byte in a .before-12h.json copy beside the config.
        assertEquals(legacy, Files.readString(dir.resolve("config/zianutilities-breeding.json.before-12h.json")));
        has(Files.readString(config), "\"balanceRevision\": 1,[\\s\\S]*\"baseMinutes\": 720,[\\s\\S]*\"avecoins:goldcoin\": 10");
        id(ex.run("/crianza start 3 4"));
        // Both jobs show 12h, so the old job and the one started after the upgrade use the same
        // base time.
        has(ex.run("/crianza status"), "ACTIVE · (12h 00m 00s|11h 59m 5\\ds)\\n.*ACTIVE · (12h 00m 00s|11h 59m 5\\ds)");
    }
}
