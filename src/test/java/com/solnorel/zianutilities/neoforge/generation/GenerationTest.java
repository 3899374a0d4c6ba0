/*
 * Checks that disabled generations gate breeding by driving a scripted host through commands and
 * screen clicks. One test starts a job while every generation is on. It then rewrites the
 * generations file to drop generation 1, so new Bulbasaur breedings and the earlier job's delivery
 * are refused, while Vulpix, also labelled gen7, still pairs. The block lasts until a config
 * without respectGenerationRestrictions is reloaded. The other test checks that a species with no
 * generation labels resolves to none and is allowed.
 */
package com.solnorel.zianutilities.neoforge.generation;

import static org.junit.jupiter.api.Assertions.*;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import com.solnorel.zianutilities.core.generation.SpawnDecision;
import com.solnorel.zianutilities.neoforge.cobblemon.CobblemonGenerationResolver;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zianhost.Example;

class GenerationTest {
    /**
     * JUnit gives each test method a fresh directory, so config, world state and job ids never
     * carry over between tests.
     */
    @TempDir Path dir;

    static void has(String out, String text) { assertTrue(out.contains(text), out); }

    /**
     * Opens the breeding screen, clicks the father slot, the father, the mother slot and the
     * mother in that order, and returns the rendered screen.
     */
    String pair(Example ex, String father, String mother) {
        ex.run("/crianza"); ex.run("click Padre"); ex.run("click " + father); ex.run("click Madre"); ex.run("click " + mother);
        return ex.run("screen");
    }

    @Test void disabledGenerationsRefuseAndBlockBreeding() throws Exception {
        Path config = dir.resolve("config/zianutilities-breeding.json"), state = dir.resolve("world/data/zianutilities/generations.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"enabled\": true, \"respectGenerationRestrictions\": true}");
        Example ex = new Example(dir, "--op", "4", "--party", "bulbasaur gender=male; bulbasaur gender=female; bulbasaur gender=male; bulbasaur gender=female; vulpix gender=male; vulpix gender=female");
        // The job id is the last space-separated word of the reply.
        String started = ex.run("/crianza start 1 2"), job = started.substring(started.lastIndexOf(' ') + 1).trim();
        has(started, "Crianza reservada");
        // The state file is created on first use with all nine generations on, and its exact text
        // is asserted, trailing newline included.
        assertEquals("{\"enabled\": [1, 2, 3, 4, 5, 6, 7, 8, 9]}\n", Files.readString(state));

        // No reload is run, so the next command must see the rewritten file, which now leaves
        // generation 1 out.
        Files.writeString(state, "{\"enabled\": [2, 3, 4, 5, 6, 7, 8, 9]}");
        has(ex.run("/crianza start 3 4"), "generación del hijo bloqueada");
        String refused = pair(ex, "Bulbasaur#3", "Bulbasaur#4");
        has(refused, "La generación de sus posibles crías está deshabilitada");
        has(refused, "[Posible cría | ? | Elige una pareja compatible]");
        has(refused, "[Iniciar gratis] (inactivo)");
        // Vulpix is labelled gen1 and gen7: one enabled generation is enough.
        String allowed = pair(ex, "Vulpix", "Vulpix#2");
        has(allowed, "Pareja compatible");
        has(allowed, "[Posible cría | <cobblemon:pokemon_model> | Vulpix · Nv. 1");
        // The child frozen at the start is checked again at delivery.
        ex.run("/ZianUtilities breeding-admin complete " + job);
        has(ex.run("/ZianUtilities breeding-admin inspect " + job), "state=BLOCKED reason=GENERATION_DISABLED");

        // Generation 1 stays off in the state file and only the flag goes, so after the reload the
        // same Bulbasaur pair is compatible and the blocked job can be claimed.
        Files.writeString(config, "{\"enabled\": true}");
        has(ex.run("/ZianUtilities breeding-admin reload"), "cargada");
        has(pair(ex, "Bulbasaur#3", "Bulbasaur#4"), "Pareja compatible");
        ex.run("/crianza claim " + job);
        has(ex.run("tick 20"), "Crianza completada");
    }

    @Test void unlabelledSpeciesAreNeverDenied() {
        Species unlabelled = new Species("Missingno", Set.of(), List.of(new FormData("Normal", List.of(), Set.of(EggGroup.FIELD), 0.5F, Map.of(), List.of("a"), null)), null, List.of(), List.of());
        assertEquals(Set.of(), new CobblemonGenerationResolver(null).resolve(unlabelled));
        assertEquals(SpawnDecision.Allow.INSTANCE, GenerationEnforcement.decide(Set.of(), new GenerationState(Set.of())));
    }
}
