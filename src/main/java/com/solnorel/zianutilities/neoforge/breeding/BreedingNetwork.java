/*
 * Runs a server-driven breeding screen over two custom payloads: the client sends Action packets,
 * and the server replies with a full State snapshot that the client screen renders. Each player
 * has one in-memory Session, keyed by UUID. A Session holds the two chosen parents, the selected
 * job and currency, and a Pending operation that needs a second confirming action before it runs.
 * Every handled action changes the session and then rebuilds the whole State through view, so the
 * client never applies changes on its own. The codecs must read fields in exactly the order they
 * were written.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.item.PokemonItem;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.core.breeding.BreedingRules;
import com.solnorel.zianutilities.core.economy.EconomyBalanceResult;
import com.solnorel.zianutilities.neoforge.Messages;
import com.solnorel.zianutilities.neoforge.breeding.client.BreedingScreen;
import com.solnorel.zianutilities.neoforge.economy.AvecoinsEconomyPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.HandlerThread;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BreedingNetwork {
    /**
     * One Session per player UUID. Handlers are registered on the main thread, so this map is only
     * used from that thread. Entries are removed by action kind 11 or pruned in open once their
     * player is offline.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();

    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version string ties client and server to the same payload layout, and
        // HandlerThread.MAIN makes both handlers run on the server or client main thread rather
        // than the network thread.
        PayloadRegistrar r = event.registrar("breeding-ui-2").executesOn(HandlerThread.MAIN);
        r.playToClient(State.TYPE, State.CODEC, (payload, ctx) -> BreedingScreen.receive(payload));
        r.playToServer(Action.TYPE, Action.CODEC, BreedingNetwork::handle);
    }

    public static void open(ServerPlayer p) {
        try {
            BreedingRuntime.check(p);
            // If the client never registered the State channel it cannot receive the screen, so
            // opening fails with a chat message instead of sending an unknown payload.
            if (!NetworkRegistry.hasChannel(p.connection, State.TYPE.id())) {
                throw new IllegalStateException("Instala Zian Utilities beta.14 también en el cliente");
            }
            // Opening the screen also discards sessions whose players are no longer online, so the
            // map does not keep growing with logged-out players.
            sessions.entrySet().removeIf(e -> BreedingRuntime.server.getPlayerList().getPlayer(e.getKey()) == null);
            // A fresh Session gets a new random token, so actions from a previously opened screen
            // fail the token check in handle.
            Session s = new Session();
            s.seen = BreedingRuntime.store.now();
            sessions.put(p.getUUID(), s);
            // Any open container is closed before the first State (with open=true) is sent, so the
            // breeding screen replaces it.
            p.closeContainer();
            send(p, s, true);
        } catch (Exception e) {
            // Failures from check, the channel test or sending are shown only as a chat message,
            // and no State is sent.
            p.sendSystemMessage(Messages.format(Component.literal(e.getMessage())));
        }
    }

    private static void handle(Action a, IPayloadContext ctx) {
        // Actions from anything other than a server player are dropped without a reply.
        if (!(ctx.player() instanceof ServerPlayer p)) return;
        try {
            BreedingRuntime.check(p);
            Session s = sessions.get(p.getUUID());
            long now = BreedingRuntime.store.now();
            // An action is accepted only if a session exists, the packet carries its current token
            // string, and the previous action arrived at most 120 000 ms ago. Any action,
            // including a poll, refreshes seen, so an open screen that keeps polling stays alive.
            if (s == null || !s.token.toString().equals(a.session) || now - s.seen > 120_000L) {
                throw new IllegalStateException("La sesión venció; abre de nuevo Crianza");
            }
            s.seen = now;
            // Kind 0 is a periodic refresh, throttled to once per second
            if (a.kind == 0) {
                // A poll arriving within 1 000 ms of the last answered poll gets no reply at all.
                // For example, polls at 10 000 and 10 400 produce one State, while a poll at 11
                // 000 produces a second.
                if (now - s.lastPoll < 1_000L) return;
                s.lastPoll = now;
                send(p, s, false);
                return;
            }
            // The message is cleared before every non-poll action, so the State sent back shows
            // only the outcome of this action or of a failure.
            s.message = "";
            PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(p);
            switch (a.kind) {
                // Kinds 12 and 13 place a party member into slot 1 or slot 2. select swaps the
                // slots when the Pokémon already sits in the other one.
                case 12, 13 -> {
                    UUID selected = UUID.fromString(a.target);
                    if (party.get(selected) == null) throw new IllegalArgumentException("Este Pokémon ya no está en tu equipo");
                    s.select(selected, a.kind == 12 ? 1 : 2);
                }
                case 1 -> {
                    UUID selected = UUID.fromString(a.target);
                    Pokemon pokemon = party.get(selected);
                    if (pokemon == null) throw new IllegalArgumentException("Este Pokémon ya no está en tu equipo");
                    s.pending = null;
                    s.job = null;
                    // Kind 1 toggles a party member: picking a chosen parent unselects it,
                    // otherwise it fills the first empty slot. If both slots are full, it replaces
                    // the second one.
                    if (selected.equals(s.first)) s.first = null;
                    else if (selected.equals(s.second)) s.second = null;
                    else if (s.first == null) s.first = selected;
                    else s.second = selected;
                }
                case 2 -> {
                    s.job = null;
                    s.second = null;
                    s.first = null;
                    s.pending = null;
                }
                case 3 -> {
                    // pair returns an empty string when the two parents may breed, and otherwise
                    // the reason they cannot. Null parents are passed as null, and that reason is
                    // thrown so it reaches the client as the message.
                    String reason = BreedingCompatibility.pair(s.first == null ? null : party.get(s.first), s.second == null ? null : party.get(s.second));
                    if (!reason.isEmpty()) throw new IllegalStateException(reason);
                    // The number of the player's pending jobs must stay below the permission-based
                    // slot count before a start can even be prepared.
                    if (BreedingRuntime.store.pendingMine(p.getUUID()).size() >= BreedingPermissions.slots(p, BreedingRuntime.config)) {
                        throw new IllegalStateException("Todas tus ranuras están ocupadas");
                    }
                    // Starting is only prepared here; the random nonce travels with the later
                    // confirmation (kind 9) to BreedingRuntime.start.
                    s.pending = new Pending("start", UUID.randomUUID(), null, null, 0, 0, 0);
                }
                case 4 -> {
                    s.job = UUID.fromString(a.target);
                    // owned is called to validate that the job belongs to the player, and the job
                    // id is already stored in s.job before that call. If it throws, the catch
                    // block sends a State whose view clears s.job when it is not among the
                    // player's pending jobs.
                    BreedingRuntime.owned(p, s.job);
                    s.pending = null;
                }
                case 5 -> {
                    if (!BreedingRuntime.currencies().contains(a.target)) throw new IllegalArgumentException("Moneda deshabilitada");
                    s.currency = a.target;
                    s.pending = null;
                }
                case 6 -> {
                    if (s.job == null || s.currency == null) throw new IllegalStateException("Selecciona una crianza y una moneda");
                    BreedingJob j = BreedingRuntime.owned(p, s.job);
                    // The configured reduction for one unit, in minutes, is turned into
                    // milliseconds. multiplyExact throws on overflow, and that error becomes the
                    // reply message.
                    long rate = Math.multiplyExact(BreedingRuntime.config.currencyReductionsMinutes.get(s.currency), 60_000L);
                    // Only time above the job's minimum duration can be removed. For example, a
                    // job started at 0 with a 30-minute minimum, ready at 180 minutes, and now at
                    // 10 minutes gives useful = 180 − max(10, 30) = 150 minutes.
                    long useful = Math.max(0, j.readyAt() - Math.max(now, j.startedAt() + j.minimumMillis()));
                    // The maximum buys enough units to cover all useful time, rounding up. With
                    // 150 useful minutes and a 60-minute rate: 150 / 60 = 2 with a remainder, so 3
                    // units. Otherwise exactly one unit is bought.
                    long units = a.maximum ? (useful / rate) + (useful % rate == 0 ? 0 : 1) : 1;
                    BreedingRules.Quote q = BreedingRuntime.quote(j, s.currency, units);
                    // The rate is stored in milliseconds so the confirmation can check that the
                    // configuration did not change in between. The quote's reduction is kept as
                    // cut for the summary text.
                    s.pending = new Pending("accelerate", UUID.randomUUID(), j.id(), s.currency, units, rate, q.reductionMillis());
                }
                case 7 -> {
                    BreedingRuntime.claim(p, s.job);
                    s.pending = null;
                    // Claiming runs immediately without a confirmation step.
                    s.message = "Entrega solicitada; se comprobará el PC guardado";
                }
                case 8 -> {
                    BreedingRuntime.owned(p, s.job);
                    // Cancelling is first stored as pending and only happens when kind 9 confirms
                    // it.
                    s.pending = new Pending("cancel", UUID.randomUUID(), s.job, null, 0, 0, 0);
                }
                case 9 -> {
                    Pending pending = s.pending;
                    // A confirmation with nothing pending returns before the final send, so the
                    // client gets no new State.
                    if (pending == null) return;
                    // The pending operation is cleared before it runs, so a failing confirmation
                    // cannot be repeated without preparing it again.
                    s.pending = null;
                    switch (pending.kind) {
                        case "start" -> {
                            BreedingRuntime.start(p, s.first, s.second, pending.nonce);
                            s.second = null;
                            s.first = null;
                            s.message = "Crianza iniciada. Encontrarás el progreso en Mis crianzas";
                        }
                        case "accelerate" -> {
                            // The stored rate divided back into minutes must still equal the
                            // configured value for that currency; otherwise the purchase is
                            // refused and must be quoted again.
                            if (!Objects.equals(BreedingRuntime.config.currencyReductionsMinutes.get(pending.currency), pending.rate / 60_000L)) {
                                throw new IllegalStateException("La tarifa cambió; prepara de nuevo la compra");
                            }
                            BreedingRuntime.accelerate(p, pending.job, pending.currency, pending.units, pending.nonce);
                            s.message = "Aceleración aplicada";
                        }
                        case "cancel" -> {
                            BreedingRuntime.cancel(p, pending.job);
                            s.job = null;
                            s.message = "Crianza cancelada; los padres quedaron libres";
                        }
                        default -> throw new IllegalStateException("Confirmación inválida");
                    }
                }
                case 10 -> s.pending = null;
                case 11 -> {
                    // Closing drops the session and sends no State; a later action then fails the
                    // session check.
                    sessions.remove(p.getUUID());
                    return;
                }
                default -> throw new IllegalArgumentException("Acción inválida");
            }
            send(p, s, false);
        } catch (Exception error) {
            // Errors keep the session but drop any pending confirmation, then report the exception
            // text through a fresh State. Only if building or sending that State also fails does
            // the text fall back to a chat message.
            Session s = sessions.get(p.getUUID());
            if (s != null) {
                s.pending = null;
                s.message = error.getMessage() == null ? "No se pudo completar la acción" : error.getMessage();
                try {
                    send(p, s, false);
                } catch (Exception ignored) {
                    p.sendSystemMessage(Messages.format(Component.literal(s.message)));
                }
            } else {
                // Without a session there is no State to carry the error, so the player is told in
                // chat to open the screen again.
                p.sendSystemMessage(Messages.format(Component.literal("Abre nuevamente Crianza")));
            }
        }
    }

    /**
     * Builds the full snapshot and also repairs the session: parents that left the party, and jobs
     * that are no longer pending, are unselected along with any pending confirmation. A missing or
     * disabled currency is replaced by the first enabled one.
     */
    static State view(ServerPlayer p, Session s, boolean open) {
        PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(p);
        if (s.first != null && party.get(s.first) == null) {
            s.first = null;
            s.pending = null;
            s.message = "El primer Pokémon salió del equipo; vuelve a elegirlo";
        }
        if (s.second != null && party.get(s.second) == null) {
            s.second = null;
            s.pending = null;
            s.message = "El segundo Pokémon salió del equipo; vuelve a elegirlo";
        }
        ArrayList<Parent> parents = new ArrayList<>();
        // Stats and IVs are always listed in this six-entry order. The codecs write and read
        // exactly six values of each, relying on that count.
        List<Stats> order = List.of(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED);
        for (Pokemon pokemon : party) {
            String why = BreedingCompatibility.individual(pokemon);
            // Each party member first gets its own eligibility reason. While only the first parent
            // is chosen, every other eligible member instead shows why it could not pair with that
            // first parent.
            if (why.isEmpty() && s.first != null && !pokemon.getUuid().equals(s.first) && s.second == null) {
                why = BreedingCompatibility.pair(party.get(s.first), pokemon);
            }
            parents.add(new Parent(
                pokemon.getUuid().toString(), PokemonItem.Companion.from(pokemon),
                trim(pokemon.getDisplayName(false).getString(), 128), pokemon.getLevel(),
                pokemon.getGender().name(), pokemon.getNature().getName().getPath(), pokemon.getAbility().getName(),
                pokemon.getForm().getEggGroups().toString(),
                order.stream().map(pokemon::getStat).toList(),
                order.stream().map(stat -> pokemon.getIvs().get(stat) == null ? 0 : pokemon.getIvs().get(stat)).toList(),
                pokemon.heldItem().copy(), why
            ));
        }
        List<Job> jobs = BreedingRuntime.store.pendingMine(p.getUUID()).stream()
            .map(j -> new Job(j.id().toString(), j.status().name(), j.readyAt(), j.reason())).toList();
        if (s.job != null && jobs.stream().noneMatch(j -> j.id.equals(s.job.toString()))) {
            s.job = null;
            s.pending = null;
        }
        ArrayList<Currency> currencies = new ArrayList<>();
        for (String currency : BreedingRuntime.currencies()) {
            // A balance of -1 means unknown: the economy returned a result that is not Available,
            // or the lookup threw.
            long balance = -1;
            try {
                var result = new AvecoinsEconomyPort().balance(p.getUUID(), currency);
                if (result instanceof EconomyBalanceResult.Available value) {
                    balance = value.getAmount();
                }
            } catch (Exception ignored) {
            }
            currencies.add(new Currency(currency, BreedingRuntime.config.currencyReductionsMinutes.get(currency), balance));
        }
        if (s.currency == null || currencies.stream().noneMatch(c -> c.id.equals(s.currency))) {
            s.currency = currencies.isEmpty() ? null : currencies.getFirst().id;
        }
        String why = BreedingCompatibility.pair(s.first == null ? null : party.get(s.first), s.second == null ? null : party.get(s.second));
        String confirmation = s.pending == null ? "" : switch (s.pending.kind) {
            // Formats the base duration from minutes. For example, 150 gives "2 horas 30 min",
            // while 120 gives "2 horas" with no minute part.
            case "start" -> "Inicio gratuito · " + BreedingRuntime.config.baseMinutes / 60 + " horas" + (BreedingRuntime.config.baseMinutes % 60 == 0 ? "" : " " + BreedingRuntime.config.baseMinutes % 60 + " min");
            case "cancel" -> "Cancelar sin devolver aceleraciones";
            // Any other pending kind here is "accelerate", whose text is built from the stored
            // quote.
            default -> accelerationSummary(p, s, jobs, currencies);
        };
        return new State(open, s.token.toString(), List.copyOf(parents), jobs, List.copyOf(currencies), id(s.first), id(s.second), id(s.job), s.currency == null ? "" : s.currency,
            why, why.isEmpty(), jobs.size(), BreedingPermissions.slots(p, BreedingRuntime.config),
            BreedingRuntime.config.baseMinutes, BreedingRuntime.config.minimumMinutes,
            s.pending == null ? "" : s.pending.kind, confirmation, s.message, BreedingRuntime.store.now(),
            why.isEmpty() ? BreedingPreview.of(party.get(s.first), party.get(s.second)) : List.of());
    }

    /**
     * Builds the acceleration confirmation line: the remaining time before and after the cut, the
     * unit cost, and the balance after payment, or why payment cannot be shown.
     */
    private static String accelerationSummary(ServerPlayer player, Session session, List<Job> jobs, List<Currency> currencies) {
        Pending pending = session.pending;
        Job job = jobs.stream().filter(j -> j.id().equals(pending.job.toString())).findFirst().orElse(null);
        long balance = currencies.stream().filter(c -> c.id().equals(pending.currency)).mapToLong(Currency::balance).findFirst().orElse(-1);
        // Remaining time is 0 when the job is not found among the pending jobs.
        long remaining = job == null ? 0 : Math.max(0, job.readyAt() - System.currentTimeMillis());
        // Only the text after the first colon of the currency id is shown. If there is no colon,
        // indexOf is -1 and the whole id is kept.
        String currency = pending.currency.substring(pending.currency.indexOf(':') + 1);
        return "Tiempo: " + duration(remaining) + " → " + duration(Math.max(0, remaining - pending.cut))
            + " · coste: " + pending.units + ' ' + currency + " · saldo: "
            + (balance < 0 ? "no disponible" : balance < pending.units ? "insuficiente (tienes " + balance + ')' : balance + " → " + (balance - pending.units));
    }

    private static String duration(long millis) {
        // Rounds up to whole seconds. For example, 61 001 ms becomes 62 s, which is shown as "0h
        // 01m 02s".
        long seconds = Math.max(0, (millis + 999) / 1_000);
        return String.format("%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * Builds a snapshot with a throwaway Session, so it never registers or changes a stored
     * session.
     */
    static State preview(ServerPlayer player) { return view(player, new Session(), false); }

    private static String trim(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }
    /**
     * Strings are cut to the same limit that the decoder passes to readUtf, so long display names
     * do not fail writeUtf.
     */
    private static void text(RegistryFriendlyByteBuf b, String s, int max) { b.writeUtf(trim(s, max), max); }
    private static int bounded(int n, int max) {
        // Rejects list counts outside the decoder's fixed limits, so a bad length cannot cause a
        // huge read loop.
        if (n < 0 || n > max) throw new IllegalArgumentException("Invalid breeding packet length");
        return n;
    }
    private static String id(UUID id) { return id == null ? "" : id.toString(); }

    /**
     * Per-player screen state. It is mutated only from the main-thread handlers and from view, and
     * the token stays fixed for the session's life.
     */
    static final class Session {
        final UUID token = UUID.randomUUID();
        UUID first, second, job;
        String currency;
        Pending pending;
        long seen, lastPoll;
        String message = "";
        /**
         * Puts a parent into one slot. If that Pokémon is already in the other slot, the old
         * occupant moves across: with first=A and second=B, selecting B for slot 1 gives first=B
         * and second=A. Any pending operation and the selected job are dropped.
         */
        void select(UUID selected, int slot) {
            if (slot == 1) {
                if (selected.equals(second)) second = first;
                first = selected;
            } else if (slot == 2) {
                if (selected.equals(first)) first = second;
                second = selected;
            } else {
                throw new IllegalArgumentException("Invalid parent slot");
            }
            pending = null;
            job = null;
        }
    }
    /**
     * An action waiting for a kind 9 confirmation. rate is in milliseconds per unit, and cut is
     * the quoted reduction in milliseconds; both are used only for acceleration.
     */
    private record Pending(String kind, UUID nonce, UUID job, String currency, long units, long rate, long cut) {}
    public record Parent(String id, ItemStack icon, String name, int level, String sex, String nature,
        String ability,
        String groups, List<Integer> stats, List<Integer> ivs, ItemStack held, String reason) {}
    public record Job(String id, String status, long readyAt, String reason) {}
    public record Currency(String id, long minutes, long balance) {}
    public record Offspring(ItemStack icon, String name, String form, List<Integer> stats, List<Integer> ivs, String detail) {}
    public record State(boolean open, String session, List<Parent> parents, List<Job> jobs, List<Currency> currencies,
                        String first, String second, String job, String currency, String compatibility, boolean compatible,
                        int used, int capacity, long baseMinutes, long minimumMinutes, String pending,
                        String confirmation, String message, long serverNow, List<Offspring> offspring) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zianutilities", "breeding_state"));
        /**
         * Each field is written in a fixed order that the decoder below mirrors step by step, so
         * any field added here needs the matching read in the same position.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((b, s) -> {
            b.writeBoolean(s.open); text(b, s.session, 36); b.writeVarInt(s.parents.size());
            for (Parent p : s.parents) {
                text(b, p.id, 36); ItemStack.OPTIONAL_STREAM_CODEC.encode(b, p.icon); text(b, p.name, 128); b.writeVarInt(p.level);
                text(b, p.sex, 16); text(b, p.nature, 128); text(b, p.ability, 128); text(b, p.groups, 256);
                // No count is written before the stats and IVs; the decoder reads exactly six of
                // each.
                for (int n : p.stats) b.writeVarInt(n);
                for (int n : p.ivs) b.writeVarInt(n);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, p.held);
                text(b, p.reason, 512);
            }
            b.writeVarInt(s.jobs.size());
            for (Job j : s.jobs) { text(b, j.id, 36); text(b, j.status, 24); b.writeLong(j.readyAt); text(b, j.reason, 512); }
            b.writeVarInt(s.currencies.size());
            for (Currency c : s.currencies) { text(b, c.id, 128); b.writeLong(c.minutes); b.writeLong(c.balance); }
            for (String v : List.of(s.first, s.second, s.job, s.currency)) text(b, v, 128);
            text(b, s.compatibility, 512); b.writeBoolean(s.compatible); b.writeVarInt(s.used); b.writeVarInt(s.capacity);
            b.writeLong(s.baseMinutes); b.writeLong(s.minimumMinutes); text(b, s.pending, 24); text(b, s.confirmation, 512); text(b, s.message, 512); b.writeLong(s.serverNow);
            b.writeVarInt(s.offspring.size());
            for (Offspring child : s.offspring) {
                ItemStack.OPTIONAL_STREAM_CODEC.encode(b, child.icon);
                text(b, child.name, 128);
                text(b, child.form, 128);
                for (int n : child.stats) b.writeVarInt(n);
                for (int n : child.ivs) b.writeVarInt(n);
                text(b, child.detail, 512);
            }
        }, b -> {
            boolean open = b.readBoolean(); String session = b.readUtf(36); ArrayList<Parent> parents = new ArrayList<>();
            // The decoder accepts at most 6 parents, 8 jobs, 128 currencies and 8 offspring. A
            // larger list written by the encoder makes decoding throw.
            for (int i = 0, count = bounded(b.readVarInt(), 6); i < count; i++) {
                String id = b.readUtf(36);
                ItemStack icon = ItemStack.OPTIONAL_STREAM_CODEC.decode(b); String name = b.readUtf(128); int level = b.readVarInt();
                String sex = b.readUtf(16); String nature = b.readUtf(128); String ability = b.readUtf(128);
                String groups = b.readUtf(256); ArrayList<Integer> stats = new ArrayList<>(); ArrayList<Integer> ivs = new ArrayList<>();
                for (int n = 0; n < 6; n++) stats.add(b.readVarInt());
                for (int n = 0; n < 6; n++) ivs.add(b.readVarInt());
                // Java evaluates constructor arguments from left to right, so the held item is
                // decoded before the reason, matching the write order.
                parents.add(new Parent(
                    id, icon, name, level, sex, nature, ability, groups, stats, ivs,
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(b), b.readUtf(512)
                ));
            }
            ArrayList<Job> jobs = new ArrayList<>();
            for (int i = 0, count = bounded(b.readVarInt(), 8); i < count; i++) jobs.add(new Job(b.readUtf(36), b.readUtf(24), b.readLong(), b.readUtf(512)));
            ArrayList<Currency> currencies = new ArrayList<>();
            for (int i = 0, count = bounded(b.readVarInt(), 128); i < count; i++) currencies.add(new Currency(b.readUtf(128), b.readLong(), b.readLong()));
            // The remaining scalar fields are read inside the argument list, in the same
            // left-to-right order they were encoded. The offspring are read last.
            return new State(open, session, List.copyOf(parents), List.copyOf(jobs), List.copyOf(currencies),
                b.readUtf(128), b.readUtf(128), b.readUtf(128), b.readUtf(128), b.readUtf(512),
                b.readBoolean(), b.readVarInt(), b.readVarInt(), b.readLong(), b.readLong(),
                b.readUtf(24), b.readUtf(512), b.readUtf(512), b.readLong(), readOffspring(b));
        });
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static List<Offspring> readOffspring(RegistryFriendlyByteBuf b) {
        int count = bounded(b.readVarInt(), 8);
        ArrayList<Offspring> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ItemStack icon = ItemStack.OPTIONAL_STREAM_CODEC.decode(b);
            String name = b.readUtf(128);
            String form = b.readUtf(128);
            ArrayList<Integer> stats = new ArrayList<>();
            ArrayList<Integer> ivs = new ArrayList<>();
            for (int n = 0; n < 6; n++) stats.add(b.readVarInt());
            for (int n = 0; n < 6; n++) ivs.add(b.readVarInt());
            // Each offspring's stat and IV lists are copied into unmodifiable lists, matching the
            // six-entry layout written above.
            result.add(new Offspring(icon, name, form, List.copyOf(stats), List.copyOf(ivs), b.readUtf(512)));
        }
        return List.copyOf(result);
    }

    /**
     * kind selects the server action (0 polls, 1–13 as handled in handle), and target carries a
     * Pokémon UUID, job UUID or currency id depending on the kind. maximum applies only to
     * acceleration.
     */
    public record Action(String session, byte kind, String target, boolean maximum) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("zianutilities", "breeding_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, a) -> {
            text(b, a.session, 36); b.writeByte(a.kind); text(b, a.target, 128); b.writeBoolean(a.maximum);
        }, b -> new Action(b.readUtf(36), b.readByte(), b.readUtf(128), b.readBoolean()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    private static void send(ServerPlayer p, Session s, boolean open) { PacketDistributor.sendToPlayer(p, view(p, s, open)); }
    /**
     * Sent from the client, echoing the session token of the last State received so the server can
     * reject stale screens. kind is narrowed to a byte.
     */
    public static void action(State state, int kind, String target, boolean maximum) { PacketDistributor.sendToServer(new Action(state.session, (byte) kind, target, maximum)); }
}
