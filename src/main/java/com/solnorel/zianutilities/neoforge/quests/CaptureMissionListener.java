/*
 * Feeds Cobblemon capture events into the capture mission service when the JVM property
 * zianutilities.captureMissionTestEnabled is true. install subscribes onCaptured once. Each
 * capture reads the player id, species id and resolved generations on the event's thread, then
 * queues the recording on the server. There the enabled generations are loaded and passed with the
 * capture to the service. Completions and errors are logged.
 */
package com.solnorel.zianutilities.neoforge.quests;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.events.CobblemonEvents;
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent;
import com.solnorel.zianutilities.core.generation.Generation;
import com.solnorel.zianutilities.core.quests.CaptureMissionService;
import com.solnorel.zianutilities.core.quests.SharedCaptureProgress;
import com.solnorel.zianutilities.core.quests.SharedCaptureResult;
import com.solnorel.zianutilities.neoforge.cobblemon.CobblemonGenerationResolver;
import com.solnorel.zianutilities.neoforge.generation.NeoForgeGenerationStateStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CaptureMissionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("ZianUtilities/CaptureMission");
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    private static final CobblemonGenerationResolver RESOLVER = new CobblemonGenerationResolver(null);

    private CaptureMissionListener() {
    }

    public static void install() {
        // Boolean.getBoolean reads a system property, so nothing is subscribed unless the JVM is
        // started with it set to true; compareAndSet makes repeated calls subscribe only once.
        if (!Boolean.getBoolean("zianutilities.captureMissionTestEnabled") || !INSTALLED.compareAndSet(false, true)) {
            return;
        }
        CobblemonEvents.POKEMON_CAPTURED.subscribe(Priority.NORMAL, CaptureMissionListener::onCaptured);
        LOGGER.info("[ZIAN-QUEST] capture_mission=enabled rewards=disabled");
    }

    private static void onCaptured(PokemonCapturedEvent event) {
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.getServer();
        // Without a server there is nowhere to queue the recording, so the capture is dropped.
        if (server == null) {
            return;
        }
        UUID playerId = player.getUUID();
        String speciesId = event.getPokemon().getSpecies().getResourceIdentifier().toString();
        Set<Generation> generations = RESOLVER.resolve(event.getPokemon().getSpecies());
        // The event data is copied into locals first, so the queued task uses only plain values
        // when the server runs it later.
        server.execute(() -> {
            try {
                // Enabled generations are reloaded from the store on each capture, so a change
                // applies from the next capture on.
                Set<Generation> enabled = new NeoForgeGenerationStateStore(server).load().getEnabled();
                CaptureMissionService service = CaptureMissionRuntime.service(server);
                SharedCaptureResult result = service.recordCapture(playerId, speciesId, generations, enabled);
                // Only completions are logged, and the saved progress is read again to report its
                // assignment id.
                if (result == SharedCaptureResult.COMPLETED) {
                    SharedCaptureProgress saved = service.inspect(playerId);
                    LOGGER.info("[ZIAN-QUEST] event=capture playerUuid={} assignmentId={} species={} result=COMPLETED",
                            playerId, saved.getAssignmentId(), speciesId);
                }
            } catch (Exception error) {
                LOGGER.error("[ZIAN-QUEST] event=capture playerUuid={} result=error", playerId, error);
            }
        });
    }
}
