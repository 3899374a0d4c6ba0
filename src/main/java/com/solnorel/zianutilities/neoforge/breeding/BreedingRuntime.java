/*
 * Runs the server-side life cycle of breeding jobs, from the start request through optional paid
 * acceleration to delivery of the child into the owner's PC. Every state change is written to the
 * journal store before or after the risky step it guards, so a crash or failure leaves a status
 * the next start can act on. Server start rebuilds state from the journal, and the tick handler
 * then verifies deliveries and delivers finished jobs for owners who are online. The command entry
 * points share the static server, config and store and go through check, which requires the
 * feature to be enabled, the player to have permission and the call to be on the server thread.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.core.breeding.BreedingRules;
import com.solnorel.zianutilities.core.economy.EconomyMutationResult;
import com.solnorel.zianutilities.core.economy.EconomyOperation;
import com.solnorel.zianutilities.core.generation.SpawnDecision;
import com.solnorel.zianutilities.neoforge.Messages;
import com.solnorel.zianutilities.neoforge.breeding.genetics.FrozenOffspring;
import com.solnorel.zianutilities.neoforge.cobblemon.CobblemonGenerationResolver;
import com.solnorel.zianutilities.neoforge.economy.AvecoinsContractProbe;
import com.solnorel.zianutilities.neoforge.economy.AvecoinsEconomyPort;
import com.solnorel.zianutilities.neoforge.generation.GenerationEnforcement;
import com.solnorel.zianutilities.neoforge.generation.NeoForgeGenerationStateStore;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs validated breeding operations on the server thread. */
public final class BreedingRuntime {
    private static final Logger LOG = LoggerFactory.getLogger("ZianUtilities/Breeding");
    private static final CobblemonGenerationResolver RESOLVER = new CobblemonGenerationResolver(null);
    private static final SecureRandom RANDOM = new SecureRandom();

    static MinecraftServer server;
    static BreedingConfig config;
    static BreedingStore store;
    private static long ticks;
    private static long lastCheckpoint;
    /**
     * Ids of jobs found DELIVERING when the journal was reopened; verify gives these no grace
     * period.
     */
    private static final Set<UUID> recovering = new HashSet<>();
    /**
     * Job id to the store time at which a delivery was handed to verification; verify uses it for
     * its 30-second wait.
     */
    private static final Map<UUID, Long> verifying = new HashMap<>();

    private BreedingRuntime() {}

    public static void install() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> start(event.getServer()));
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> stop());
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tick());
        NeoForge.EVENT_BUS.addListener(BreedingCommands::register);
    }

    /**
     * Clears all per-server state first, so a failed start leaves store null and enabled() false
     * rather than reusing data from the previous server.
     */
    static void start(MinecraftServer started) {
        server = started;
        store = null;
        recovering.clear();
        verifying.clear();
        ticks = 0L;
        try {
            reload();
            store = new BreedingStore(started.getWorldPath(LevelResource.ROOT)
                    .resolve("data/zianutilities/breeding_v1/journal.wal"));
            // A DELIVERING job may already have its child saved, so it is only verified later. An
            // ACCELERATING job was cut off mid-debit, so its charge is marked UNCERTAIN rather
            // than retried.
            for (BreedingJob job : store.pending()) {
                if (job.status() == BreedingJob.Status.DELIVERING) {
                    recovering.add(job.id());
                } else if (job.status() == BreedingJob.Status.ACCELERATING) {
                    store.put(job.phase(BreedingJob.Status.UNCERTAIN, "PAYMENT", store.now()));
                }
            }
            lastCheckpoint = store.now();
            LOG.info("Breeding ready: enabled={} jobs={}; free start, optional wallet acceleration",
                    config.enabled, store.jobs.size());
        } catch (Exception failure) {
            LOG.error("Breeding unavailable; original journal preserved", failure);
        }
    }

    static void stop() {
        if (store != null) {
            try {
                store.close();
            } catch (Exception failure) {
                LOG.error("Breeding journal close failed", failure);
            }
        }
        // Set to null even when close fails, so enabled() turns false and no later tick writes to
        // the journal.
        store = null;
        server = null;
    }

    static void reload() throws Exception {
        BreedingConfig candidate = BreedingConfig.load(
                FMLPaths.CONFIGDIR.get().resolve("zianutilities-breeding.json"));
        // The config is applied before the wallet probe, so an incompatible or absent economy only
        // logs and never blocks free breeding.
        config = candidate;
        AvecoinsContractProbe.ProbeResult probe = AvecoinsContractProbe.inspect();
        if (!probe.compatible()) {
            LOG.info("Breeding acceleration unavailable: {}; free starts remain independent", probe.detail());
            return;
        }
        // Only logs here; currencies() applies the actual filter at quote time.
        for (String currency : candidate.currencyReductionsMinutes.keySet()) {
            if (!probe.currencies().contains(currency)) {
                LOG.warn("Breeding acceleration currency disabled: unknown managed ID {}", currency);
            }
        }
    }

    public static boolean enabled() {
        // A locked store also disables every operation, not just a missing store or config.
        return store != null && config != null && config.enabled && !store.locked();
    }

    static void check(ServerPlayer player) {
        if (!enabled() || !BreedingPermissions.allows(player, "use", false)) {
            throw new IllegalStateException("Crianza no disponible o sin permiso");
        }
        if (!server.isSameThread()) {
            throw new IllegalStateException("Server thread required");
        }
    }

    static List<BreedingJob> mine(ServerPlayer player) {
        return store == null ? List.of() : store.mine(player.getUUID());
    }

    static BreedingJob owned(ServerPlayer player, UUID jobId) {
        check(player);
        BreedingJob job = store.jobs.get(jobId);
        if (job == null || !job.owner().equals(player.getUUID())) {
            throw new IllegalArgumentException("Crianza inexistente");
        }
        return job;
    }

    static boolean allowed(Species species) {
        if (!config.respectGenerationRestrictions) return true;
        return !(GenerationEnforcement.decide(RESOLVER.resolve(species),
                new NeoForgeGenerationStateStore(server).load()) instanceof SpawnDecision.Deny);
    }

    /**
     * Idempotent on jobId: a repeated request with a known id returns the existing job through
     * owned(), which also rejects ids that belong to another player.
     */
    static BreedingJob start(ServerPlayer player, UUID firstSlot, UUID secondSlot, UUID jobId) throws Exception {
        check(player);
        if (store.jobs.containsKey(jobId)) return owned(player, jobId);
        // Counts only this player's pending jobs against the slot limit that the permissions give
        // them.
        if (store.pendingMine(player.getUUID()).size() >= BreedingPermissions.slots(player, config)) {
            throw new IllegalStateException("Todas tus ranuras están ocupadas");
        }
        if (store.parentBusy(firstSlot) || store.parentBusy(secondSlot)) {
            throw new IllegalStateException("Un padre ya tiene una crianza activa");
        }
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(player);
        Pokemon first = party.get(firstSlot);
        Pokemon second = party.get(secondSlot);
        if (first == null || second == null || firstSlot.equals(secondSlot)) {
            throw new IllegalArgumentException("Elige dos padres distintos de tu equipo");
        }
        // The child is fixed once at start from a fresh seed, with forms the generation rules deny
        // excluded. It is materialized straight away so a child that cannot be built fails before
        // any job is stored.
        BreedingJob.Child child = FrozenOffspring.generate(List.of(first, second), RANDOM.nextLong(),
                form -> allowed(form.getSpecies()), config.alphaChance);
        FrozenOffspring.materialize(child);
        long now = store.now();
        // Minutes become milliseconds through multiplyExact, which throws on overflow instead of
        // wrapping. For example, baseMinutes 30 gives 1,800,000 ms.
        BreedingJob job = new BreedingJob(jobId, player.getUUID(), firstSlot, secondSlot, child, now,
                Math.multiplyExact(config.baseMinutes, 60000), Math.multiplyExact(config.minimumMinutes, 60000),
                0L, now, BreedingJob.Status.ACTIVE, "", List.of());
        store.put(job);
        LOG.info("Breeding reserved owner={} job={} child={}", job.owner(), job.id(), job.child().uuid());
        return job;
    }

    /**
     * Only currencies that are both configured and reported by the probe, in sorted order. The
     * list is empty when the economy is incompatible.
     */
    static List<String> currencies() {
        AvecoinsContractProbe.ProbeResult probe = AvecoinsContractProbe.inspect();
        return probe.compatible()
                ? config.currencyReductionsMinutes.keySet().stream()
                .filter(probe.currencies()::contains).sorted().toList()
                : List.of();
    }

    static BreedingRules.Quote quote(BreedingJob job, String currency, long amount) {
        if (job.readyAt() <= store.now()) {
            throw new IllegalStateException("La crianza ya terminó; no necesita aceleración");
        }
        if (!currencies().contains(currency)) throw new IllegalArgumentException("Moneda desconocida o deshabilitada");
        // The configured reduction for the currency is passed in milliseconds. For example, 5
        // minutes becomes 300,000 ms.
        return BreedingRules.quote(job.startedAt(), job.baseMillis(), job.minimumMillis(),
                job.reductionMillis(), store.now(), Math.multiplyExact(
                config.currencyReductionsMinutes.get(currency), 60_000L), amount);
    }

    static void accelerate(ServerPlayer player, UUID jobId, String currency, long amount, UUID purchaseId)
            throws Exception {
        BreedingJob job = owned(player, jobId);
        // purchaseId is the idempotency key: a purchase id the store already knows is refused, so
        // a retried request cannot charge twice.
        if (job.status() != BreedingJob.Status.ACTIVE || store.purchaseExists(purchaseId)) {
            throw new IllegalStateException("Compra no disponible o ya procesada");
        }
        BreedingRules.Quote quote = quote(job, currency, amount);
        BreedingJob.Purchase purchase = new BreedingJob.Purchase(purchaseId, currency, amount,
                Math.multiplyExact(config.currencyReductionsMinutes.get(currency), 60_000L),
                quote.reductionMillis(), BreedingJob.Payment.PENDING);
        // The job is persisted as ACCELERATING before the debit, so a crash during the debit shows
        // up at the next start and becomes UNCERTAIN.
        BreedingJob accelerating = job.begin(purchase, store.now());
        store.put(accelerating);
        final EconomyMutationResult result;
        try {
            result = new AvecoinsEconomyPort().debit(new EconomyOperation(
                    purchaseId, player.getUUID(), currency, amount));
        } catch (Exception failure) {
            store.put(accelerating.payment(BreedingJob.Payment.UNCERTAIN, store.now()));
            throw new IllegalStateException("Cobro incierto: necesita revisión; no se repetirá", failure);
        }
        // Any result that is neither Applied nor Rejected is treated as UNCERTAIN.
        BreedingJob.Payment status = result instanceof EconomyMutationResult.Applied ? BreedingJob.Payment.APPLIED
                : result instanceof EconomyMutationResult.Rejected ? BreedingJob.Payment.REJECTED
                : BreedingJob.Payment.UNCERTAIN;
        try {
            store.put(accelerating.payment(status, store.now()));
        } catch (Exception failure) {
            // If the outcome cannot be written, the job is handed to rememberUncertain as
            // UNCERTAIN/PAYMENT_CONFIRMATION and the write error is rethrown.
            store.rememberUncertain(accelerating.phase(BreedingJob.Status.UNCERTAIN,
                    "PAYMENT_CONFIRMATION", store.now()));
            throw failure;
        }
        if (status != BreedingJob.Payment.APPLIED) {
            throw new IllegalStateException(status == BreedingJob.Payment.UNCERTAIN
                    ? "Cobro incierto: necesita revisión; no se repetirá" : "Saldo insuficiente o moneda rechazada");
        }
    }

    static void completeNow(UUID jobId, String operatorLabel) throws Exception {
        if (!enabled()) throw new IllegalStateException("Crianza no disponible");
        BreedingJob job = store.jobs.get(jobId);
        if (job == null) throw new IllegalArgumentException("Crianza inexistente");
        BreedingJob ready = job.completeNow(store.now(), operatorLabel);
        store.put(ready);
        LOG.info("Admin breeding completion operator={} owner={} job={}", operatorLabel, job.owner(), jobId);
        // Delivery is attempted at once only when the owner is online.
        ServerPlayer online = server.getPlayerList().getPlayer(job.owner());
        if (online != null) deliver(online, ready);
    }

    static void cancel(ServerPlayer player, UUID jobId) throws Exception {
        BreedingJob job = owned(player, jobId);
        // Jobs with a payment or delivery in flight or unresolved cannot be cancelled, nor can
        // jobs that no longer occupy a slot. Cancelling refunds no acceleration.
        if (job.status() == BreedingJob.Status.DELIVERING
                || job.status() == BreedingJob.Status.ACCELERATING
                || job.status() == BreedingJob.Status.UNCERTAIN
                || !job.occupiesSlot()) {
            throw new IllegalStateException("No se puede cancelar esta operación");
        }
        store.put(job.phase(BreedingJob.Status.CANCELLED, "Sin reembolso de aceleraciones", store.now()));
    }

    static void claim(ServerPlayer player, UUID jobId) throws Exception {
        BreedingJob job = owned(player, jobId);
        // BLOCKED jobs can be claimed as well, so a player can retry after fixing the cause, such
        // as a full PC.
        if ((job.status() != BreedingJob.Status.ACTIVE && job.status() != BreedingJob.Status.BLOCKED)) {
            throw new IllegalStateException("Entrega no disponible");
        }
        if (store.now() < job.readyAt()) throw new IllegalStateException("Todavía falta tiempo");
        deliver(player, job);
    }

    /**
     * Checks run from cheapest to most stateful: species still exists and is allowed, both parents
     * still owned, child UUID not already present, PC has room. Each failure records a BLOCKED
     * reason and returns without throwing.
     */
    private static void deliver(ServerPlayer player, BreedingJob job) throws Exception {
        var species = PokemonSpecies.getByIdentifier(ResourceLocation.parse(job.child().species()));
        if (species == null || !allowed(species)) {
            store.put(job.phase(BreedingJob.Status.BLOCKED,
                    species == null ? "SPECIES_UNAVAILABLE" : "GENERATION_DISABLED", store.now()));
            return;
        }
        BreedingStorage.Handle storage = BreedingStorage.open(player);
        if (BreedingStorage.live(storage, job.first()) == null
                || BreedingStorage.live(storage, job.second()) == null) {
            store.put(job.phase(BreedingJob.Status.BLOCKED, "PARENTS_NOT_OWNED", store.now())); return;
        }
        // A child UUID that is already present means an earlier delivery reached storage, so the
        // job goes to verification instead of adding a duplicate.
        if (BreedingStorage.live(storage, job.child().uuid()) != null) {
            store.put(job.phase(BreedingJob.Status.DELIVERING, "EXISTING_UUID", store.now()));
            verifying.put(job.id(), store.now());
            return;
        }
        if (storage.pc().getFirstAvailablePosition() == null) {
            store.put(job.phase(BreedingJob.Status.BLOCKED, "PC_FULL", store.now())); return;
        }
        Pokemon child = FrozenOffspring.materialize(job.child());
        child.setOriginalTrainer(player.getUUID());
        // DELIVERING is journaled before the PC insert, so a crash after the insert is recovered
        // through verification rather than delivering again.
        store.put(job.phase(BreedingJob.Status.DELIVERING, "", store.now()));
        try {
            if (!storage.pc().add(child)) throw new IllegalStateException("PC insertion unconfirmed");
            // The PC is saved explicitly so that verify, which reads the persisted copy, can find
            // the child.
            storage.factory().save(storage.pc(), player.registryAccess());
            verifying.put(job.id(), store.now());
        } catch (Exception failure) {
            store.put(job.phase(BreedingJob.Status.UNCERTAIN, "DELIVERY", store.now()));
            throw failure;
        }
    }

    /**
     * Confirms delivery against the saved data, not live memory. A missing child waits until
     * 30,000 ms have passed since the verifying timestamp. For example, a timestamp of 100,000
     * still waits at 125,000 and turns UNCERTAIN at 131,000.
     */
    static void verify(ServerPlayer player, BreedingJob job) throws Exception {
        BreedingStorage.Handle storage = BreedingStorage.open(player);
        Pokemon stored = BreedingStorage.saved(storage, player, job.child().uuid());
        if (stored == null) {
            // Recovered jobs, and jobs with no timestamp (default 0), turn UNCERTAIN on the first
            // missing check.
            if (recovering.remove(job.id()) || store.now() - verifying.getOrDefault(job.id(), 0L) > 30_000L) {
                store.put(job.phase(BreedingJob.Status.UNCERTAIN, "DELIVERY_NOT_PROVEN", store.now()));
                verifying.remove(job.id());
            }
            return;
        }
        // A stored Pokémon with the right UUID but different frozen data is not accepted as
        // delivered.
        if (!FrozenOffspring.matches(stored, job.child())) {
            store.put(job.phase(BreedingJob.Status.UNCERTAIN, "DELIVERY_MISMATCH", store.now()));
            verifying.remove(job.id());
            recovering.remove(job.id());
            return;
        }
        store.put(job.phase(BreedingJob.Status.DELIVERED, "", store.now()));
        verifying.remove(job.id());
        recovering.remove(job.id());
        // Pokédex credit and the chat message are best effort: the job is already DELIVERED, so a
        // failure here only logs.
        try {
            Cobblemon.INSTANCE.getPlayerDataManager().getPokedexData(player.getUUID()).obtain(stored);
            player.sendSystemMessage(Messages.format(Component.literal(
                    "§aCrianza completada: tu Pokémon está guardado en el PC.")));
        } catch (Exception failure) {
            LOG.warn("Child delivered; optional Pokedex/chat notification failed job={}", job.id(), failure);
        }
    }

    private static void tick() {
        // When this environment variable is "true", the static tick of a separate class is called
        // by reflection on every server tick, before the throttle below.
        if ("true".equals(System.getenv("ZIANUTILITIES_BREEDING_SMOKE"))) {
            try {
                Class.forName("com.solnorel.zianutilities.neoforge.breeding.BreedingSmoke")
                        .getDeclaredMethod("tick").invoke(null);
            } catch (ReflectiveOperationException failure) {
                LOG.error("Local smoke fixture unavailable", failure);
            }
        }
        // Work runs once every 20 server ticks, about once per second at the normal 20 ticks per
        // second.
        if (++ticks % 20 != 0 || !enabled()) return;
        long now = store.now();
        try {
            // A journal checkpoint is taken at most once every 60,000 ms, and only while jobs are
            // pending.
            if (store.hasPending() && now - lastCheckpoint >= 60_000L) {
                store.checkpoint();
                lastCheckpoint = now;
            }
            // At most two new deliveries per pass limit PC writes. Verifications are not limited,
            // and jobs whose owner is offline are skipped.
            int budget = 2;
            for (BreedingJob job : store.ticking()) {
                ServerPlayer player = server.getPlayerList().getPlayer(job.owner());
                if (player == null) continue;
                if (job.status() == BreedingJob.Status.DELIVERING) {
                    try {
                        verify(player, job);
                    } catch (Exception failure) {
                        // No writes are made once the store is locked. The job only leaves the
                        // verifying map and is logged.
                        if (!store.locked()) {
                            store.put(job.phase(BreedingJob.Status.UNCERTAIN,
                                    "DELIVERY_VERIFICATION", store.now()));
                        }
                        verifying.remove(job.id());
                        LOG.error("Delivery verification requires review job={}", job.id(), failure);
                    }
                } else if (budget > 0 && job.status() == BreedingJob.Status.ACTIVE && now >= job.readyAt()) {
                    try {
                        deliver(player, job);
                    } catch (Exception failure) {
                        // The job is read again because deliver may already have moved it to
                        // DELIVERING or UNCERTAIN. Only jobs still ACTIVE or BLOCKED are set to
                        // BLOCKED, so those recorded states are kept.
                        BreedingJob current = store.jobs.get(job.id());
                        if (!store.locked() && (current.status() == BreedingJob.Status.ACTIVE
                                || current.status() == BreedingJob.Status.BLOCKED)) {
                            store.put(current.phase(BreedingJob.Status.BLOCKED,
                                    "DELIVERY_PREPARATION", store.now()));
                        }
                        LOG.error("Delivery paused job={}", job.id(), failure);
                    }
                    budget--;
                }
            }
        } catch (Exception failure) {
            LOG.error("Breeding paused at uncertain boundary", failure);
        }
    }

    static String remaining(BreedingJob job) {
        // Rounds up to whole seconds and clamps at zero. For example, 1,001 ms left gives
        // (1001+999)/1000 = 2, shown as "0h 00m 02s".
        long seconds = Math.max(0L, (job.readyAt() - store.now() + 999L) / 1000L);
        return String.format("%dh %02dm %02ds", seconds / 3600L, seconds / 60L % 60L, seconds % 60L);
    }
}
