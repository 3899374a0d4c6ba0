/*
 * Registers the Brigadier command tree for the breeding feature. It has two branches under
 * "ZianUtilities": a player branch "crianza" and an operator branch "breeding-admin". A top-level
 * "crianza" alias is added too. Each executor runs inside run, which turns a thrown exception into
 * a failure message and a result of 0. Commands that take a job id convert the typed label to an
 * id through id and References, and their tab completion comes from suggestIds. Both of these look
 * at the raw input text to tell whether the admin branch is in use, and they filter the jobs held
 * in BreedingRuntime.store.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.neoforge.Messages;
import com.solnorel.zianutilities.neoforge.references.References;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class BreedingCommands {
    private BreedingCommands() {}

    /**
     * A command body that may throw checked exceptions, so executors can simply throw on invalid
     * input.
     */
    @FunctionalInterface private interface Action { void run() throws Exception; }

    /**
     * Returns 1 on success. On failure it returns 0 and sends the exception message to the caller,
     * or a generic message if the exception has none, so that no error reaches Brigadier.
     */
    private static int run(CommandSourceStack source, Action action) {
        try { action.run(); return 1; }
        catch (Exception e) {
            source.sendFailure(Component.literal(e.getMessage() == null ? "No se pudo completar la acci\u00f3n" : e.getMessage()));
            return 0;
        }
    }

    /**
     * Resolves the "id" argument through References. Outside the admin branch, resolution is
     * limited to the calling player's jobs, and the console passes a null owner.
     */
    private static UUID id(CommandContext<CommandSourceStack> c) {
        UUID owner = c.getSource().getPlayer() == null ? null
                : c.getSource().getPlayer().getUUID();
        // Under the admin root, labels are resolved without limiting them to the caller's own jobs.
        if (c.getInput().contains(" breeding-admin ")) owner = null;
        // A typed command such as "ZianUtilities breeding-admin inspect abc" contains "
        // breeding-admin " with spaces on both sides, so this match only happens when a subcommand
        // follows the literal.
        return References.resolve(c.getSource().getServer(), owner,
                StringArgumentType.getString(c, "id"));
    }

    /**
     * Every node is attached to its parent before the tree is registered. The alias at the end
     * needs the nested "crianza" node to exist already, because it redirects into it.
     */
    public static void register(final RegisterCommandsEvent e) {
        // Only players whose "use" permission is granted can see or run the player branch. Running
        // it with no subcommand opens the breeding menu.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("crianza")
                .requires(s -> s.getPlayer() != null && BreedingPermissions.allows(s.getPlayer(), "use", false))
                .executes(c -> { BreedingMenu.open(c.getSource().getPlayerOrException()); return 1; });
        root.then(Commands.literal("status").executes(c -> run(c.getSource(), () -> {
            // BreedingRuntime.check runs before listing, so the status of each job is up to date
            // when it is printed as label · status · remaining.
            ServerPlayer p = c.getSource().getPlayerOrException(); BreedingRuntime.check(p);
            for (BreedingJob j : BreedingRuntime.mine(p)) p.sendSystemMessage(Messages.format(Component.literal(
                    References.label(c.getSource().getServer(), j.owner(), j.id()) + " \u00b7 " + j.status() + " \u00b7 "
                            + BreedingRuntime.remaining(j))));
        })));
        root.then(Commands.literal("start")
                .then(Commands.argument("first", IntegerArgumentType.integer(1, 6))
                        .then(Commands.argument("second", IntegerArgumentType.integer(1, 6))
                                .executes(c -> run(c.getSource(), () -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    PlayerPartyStore party = Cobblemon.INSTANCE.getStorage().getParty(p);
                                    // Slot arguments are limited to 1–6 and converted to 0-based
                                    // party indexes. For example, "start 1 3" pairs party
                                    // positions 0 and 2.
                                    Pokemon one = party.get(IntegerArgumentType.getInteger(c, "first") - 1);
                                    Pokemon two = party.get(IntegerArgumentType.getInteger(c, "second") - 1);
                                    if (one == null || two == null) throw new IllegalArgumentException("Ranura vac\u00eda");
                                    // Each start call passes a freshly generated random UUID to
                                    // BreedingRuntime.start.
                                    var j = BreedingRuntime.start(p, one.getUuid(), two.getUuid(), UUID.randomUUID());
                                    p.sendSystemMessage(Messages.format(Component.literal("Crianza reservada: " + j.id())));
                                })))));
        // claim and cancel have the same argument shape. The loop variable is captured by each
        // lambda, so each executor can tell which action it handles.
        for (String action: List.of("claim", "cancel")) root.then(Commands.literal(action)
                .then(Commands.argument("id", StringArgumentType.word()).suggests(BreedingCommands::suggestIds)
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                BreedingRuntime.mine(c.getSource().getPlayerOrException()).stream().filter(BreedingJob::occupiesSlot).map(j -> References.label(c.getSource().getServer(), j.owner(), j.id())), b))
                        .executes(c -> run(c.getSource(), () -> {
                            if (action.equals("claim")) BreedingRuntime.claim(c.getSource().getPlayerOrException(), id(c));
                            else BreedingRuntime.cancel(c.getSource().getPlayerOrException(), id(c));
                        }))));
        // units must be at least 1. Each call passes a new random UUID along with the job id,
        // currency and units.
        root.then(Commands.literal("accelerate")
                .then(Commands.argument("id", StringArgumentType.word()).suggests(BreedingCommands::suggestIds)
                        .then(Commands.argument("currency", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(BreedingRuntime.currencies(), b))
                                .then(Commands.argument("units", LongArgumentType.longArg(1))
                                        .executes(c -> run(c.getSource(), () -> BreedingRuntime.accelerate(c.getSource().getPlayerOrException(), id(c),
                                                StringArgumentType.getString(c, "currency"), LongArgumentType.getLong(c, "units"),
                                                UUID.randomUUID())))))));
        // The console needs op level 2, and players need the "admin" permission checked in admin
        // mode.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.literal("breeding-admin")
                .requires(s -> s.getPlayer() == null ? s.hasPermission(2) : BreedingPermissions.allows(s.getPlayer(), "admin", true));
        // Only ACTIVE or BLOCKED jobs are suggested for completion, across all owners. The
        // caller's text name is passed to completeNow.
        admin.then(Commands.literal("complete").then(Commands.argument("id", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.suggest(
                BreedingRuntime.store == null ? Stream.of()
                        : BreedingRuntime.store.jobs.values().stream()
                                .filter(j -> j.status() == BreedingJob.Status.ACTIVE || j.status() == BreedingJob.Status.BLOCKED)
                                .map(j -> References.label(c.getSource().getServer(), j.owner(), j.id())), b))
                .executes(c -> run(c.getSource(), () -> {
                    BreedingRuntime.completeNow(id(c), c.getSource().getTextName());
                    c.getSource().sendSuccess(() -> Component.literal("Crianza adelantada para prueba. La entrega conserva las comprobaciones del PC y las generaciones."), true);
                }))));
        admin.then(Commands.literal("reload").executes(c -> run(c.getSource(), () -> {
            BreedingRuntime.reload(); c.getSource().sendSuccess(() -> Component.literal("Configuraci\u00f3n de crianza cargada"), false);
        })));
        admin.then(Commands.literal("inspect").then(Commands.argument("id", StringArgumentType.word()).suggests(BreedingCommands::suggestIds)
                .executes(c -> run(c.getSource(), () -> {
                    // A label that resolves to an id with no stored job is reported as a failure
                    // through run.
                    BreedingJob j = BreedingRuntime.store.jobs.get(id(c));
                    if (j == null) throw new IllegalArgumentException("No existe");
                    c.getSource().sendSuccess(() -> Component.literal(References.label(c.getSource().getServer(), j.owner(), j.id())
                            + " owner=" + j.owner() + " state=" + j.status() + " reason=" + j.reason() + " purchases=" + j.purchases()), false);
                }))));
        admin.then(Commands.literal("resolve-debit").then(Commands.argument("id", StringArgumentType.word()).suggests(BreedingCommands::suggestIds)
                .then(Commands.argument("charged", BoolArgumentType.bool()).then(Commands.argument("evidence", StringArgumentType.greedyString())
                        .executes(c -> run(c.getSource(), () -> {
                            // The evidence length is validated before the job is looked up, so a
                            // short note fails before any other checks.
                            evidence(c);
                            BreedingJob j = BreedingRuntime.store.jobs.get(id(c));
                            // Only jobs that are UNCERTAIN and whose reason starts with "PAYMENT"
                            // can be resolved here.
                            if (j == null || j.status() != BreedingJob.Status.UNCERTAIN || !j.reason().startsWith("PAYMENT"))
                                throw new IllegalArgumentException("No hay cobro incierto");
                            // The operator's answer marks the payment as APPLIED or REJECTED. The
                            // job's status is then kept as it is, with a new reason that records
                            // the operator and the evidence, and the result is stored.
                            BreedingJob resolved = j.payment(BoolArgumentType.getBool(c, "charged")
                                    ? BreedingJob.Payment.APPLIED : BreedingJob.Payment.REJECTED, BreedingRuntime.store.now());
                            BreedingRuntime.store.put(resolved.phase(resolved.status(),
                                    "Operator: " + c.getSource().getTextName() + " \u00b7 " + StringArgumentType.getString(c, "evidence"),
                                    BreedingRuntime.store.now()));
                            c.getSource().sendSuccess(() -> Component.literal("Revisi\u00f3n registrada; no se repiti\u00f3 ni devolvi\u00f3 el cobro"), true);
                        }))))));
        // Resolves an uncertain delivery. It accepts only jobs that are UNCERTAIN with a reason
        // starting with "DELIVERY".
        admin.then(Commands.literal("resolve-delivery").then(Commands.argument("id", StringArgumentType.word()).suggests(BreedingCommands::suggestIds)
                .then(Commands.argument("delivered", BoolArgumentType.bool()).then(Commands.argument("evidence", StringArgumentType.greedyString())
                        .executes(c -> run(c.getSource(), () -> {
                            evidence(c);
                            BreedingJob j = BreedingRuntime.store.jobs.get(id(c));
                            if (j == null || j.status() != BreedingJob.Status.UNCERTAIN || !j.reason().startsWith("DELIVERY"))
                                throw new IllegalArgumentException("No hay entrega incierta");
                            // Before a delivery is declared missing, the owner must be online, and
                            // the child's UUID must be absent from both the live storage handle
                            // and the saved storage.
                            if (!BoolArgumentType.getBool(c, "delivered")) {
                                ServerPlayer p = BreedingRuntime.server.getPlayerList().getPlayer(j.owner());
                                if (p == null) throw new IllegalArgumentException("El due\u00f1o debe estar conectado para comprobar ausencia");
                                BreedingStorage.Handle h = BreedingStorage.open(p);
                                if (BreedingStorage.live(h, j.child().uuid()) != null
                                        || BreedingStorage.saved(h, p, j.child().uuid()) != null)
                                    throw new IllegalArgumentException("El UUID ya est\u00e1 presente; no se permite reintentar");
                            }
                            // A delivered answer marks the job DELIVERED, and a missing one
                            // returns it to ACTIVE. Either way, the evidence is recorded as the
                            // reason.
                            BreedingRuntime.store.put(j.phase(BoolArgumentType.getBool(c, "delivered")
                                    ? BreedingJob.Status.DELIVERED : BreedingJob.Status.ACTIVE,
                                    "Operator: " + StringArgumentType.getString(c, "evidence"), BreedingRuntime.store.now()));
                            c.getSource().sendSuccess(() -> Component.literal("Revisi\u00f3n de entrega registrada"), true);
                        }))))));
        // The "ZianUtilities" root is visible to everyone. Access is controlled by the requires
        // checks on its two children.
        e.getDispatcher().register(Commands.literal("ZianUtilities").requires(s -> true)
                .then(root).then(admin));
        // Top-level alias, registered only when no other command has claimed the name.
        if (e.getDispatcher().getRoot().getChild("crianza") == null)
            e.getDispatcher().register(Commands.literal("crianza")
                    .requires(s -> s.getPlayer() != null && BreedingPermissions.allows(s.getPlayer(), "use", false))
                    .executes(c -> { BreedingNetwork.open(c.getSource().getPlayerOrException()); return 1; })
                    .redirect(e.getDispatcher().getRoot().getChild("ZianUtilities").getChild("crianza")));
    }

    /**
     * Suggests job labels. Jobs are limited to the caller's own, unless an admin is typing in the
     * admin branch. They are then filtered by the subcommand found in the input text.
     */
    private static CompletableFuture<Suggestions> suggestIds(
            CommandContext<CommandSourceStack> c, SuggestionsBuilder b) {
        if (BreedingRuntime.store == null) return b.buildFuture();
        ServerPlayer player = c.getSource().getPlayer();
        // The console counts as an admin only at op level 2.
        boolean admin = player == null ? c.getSource().hasPermission(2)
                : BreedingPermissions.allows(player, "admin", true);
        String input = c.getInput();
        // For example, a player typing "crianza accelerate " sees only their own ACTIVE jobs whose
        // readyAt is still in the future.
        return SharedSuggestionProvider.suggest(BreedingRuntime.store.jobs.values().stream()
                .filter(j -> (admin && input.contains(" breeding-admin ")) || (player != null && j.owner().equals(player.getUUID())))
                .filter(j -> input.contains(" resolve-debit ")
                        ? j.status() == BreedingJob.Status.UNCERTAIN && j.reason().startsWith("PAYMENT")
                        : input.contains(" resolve-delivery ")
                        ? j.status() == BreedingJob.Status.UNCERTAIN && j.reason().startsWith("DELIVERY")
                        : input.contains(" inspect ") || (((j.status() == BreedingJob.Status.ACTIVE
                        || j.status() == BreedingJob.Status.BLOCKED) && (!input.contains(" accelerate ")
                        || (j.status() == BreedingJob.Status.ACTIVE && j.readyAt() > BreedingRuntime.store.now())))))
                .map(j -> References.label(c.getSource().getServer(), j.owner(), j.id())), b);
    }

    /**
     * Rejects evidence text shorter than 8 or longer than 256 characters, so a 7-character note
     * fails and a 256-character one passes.
     */
    private static void evidence(CommandContext<CommandSourceStack> c) {
        String value = StringArgumentType.getString(c, "evidence");
        if (value.length() < 8 || value.length() > 256)
            throw new IllegalArgumentException("Evidencia: 8\u2013256 caracteres");
    }
}
