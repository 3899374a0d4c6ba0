/*
 * Checks whether Pokémon may breed and returns a Spanish reason for the first rule that fails, or
 * an empty string when breeding is allowed. individual checks one Pokémon, and pair runs it on
 * both parents after rejecting a null or repeated choice. pair then applies the Ditto, gender and
 * egg-group rules. Last, it asks BreedingUtilities for the possible eggs and requires at least one
 * whose species BreedingRuntime allows.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.cobblemon.mod.common.api.pokemon.egg.EggGroup;
import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.solnorel.zianutilities.neoforge.breeding.genetics.BreedingUtilities;

import java.util.List;

final class BreedingCompatibility {
    /**
     * Checks run in a fixed order, and the first one that hits wins: missing, the "neutered"
     * persistent flag, the Undiscovered egg group, then already busy in an active breeding
     * according to the runtime store.
     */
    static String individual(Pokemon p) {
        if (p == null) return "Este Pokémon ya no está en tu equipo";
        if (p.getPersistentData().getBoolean("neutered")) return "Este Pokémon no puede criar (esterilizado)";
        if (p.getForm().getEggGroups().contains(EggGroup.UNDISCOVERED)) return "Grupo No descubierto: no puede criar";
        if (BreedingRuntime.store.parentBusy(p.getUuid())) return "Ya participa en una crianza activa";
        return "";
    }

    static String pair(Pokemon a, Pokemon b) {
        if (a == null || b == null) return "Selecciona dos Pokémon de tu equipo";
        if (a.getUuid().equals(b.getUuid())) return "Debes elegir dos Pokémon distintos";

        String why = individual(a);
        if (!why.isEmpty()) return why;
        why = individual(b);
        if (!why.isEmpty()) return why;

        // A parent counts as Ditto by egg-group membership, not by species.
        boolean da = a.getForm().getEggGroups().contains(EggGroup.DITTO);
        boolean db = b.getForm().getEggGroups().contains(EggGroup.DITTO);

        if (da && db) return "Ditto no puede criar con otro Ditto";

        // Gender and shared-group rules apply only when neither parent is Ditto, so with exactly
        // one Ditto any gender, genderless included, goes on to the egg lookup.
        if (!da && !db) {
            if (a.getGender() == Gender.GENDERLESS || b.getGender() == Gender.GENDERLESS) return "Los Pokémon sin sexo necesitan un Ditto";
            if (a.getGender() == b.getGender()) return "La pareja debe tener un macho y una hembra";
            if (a.getForm().getEggGroups().stream().noneMatch(b.getForm().getEggGroups()::contains))
                return "No comparten ningún grupo huevo";
        }

        try {
            var eggs = BreedingUtilities.getPossibleEggs(List.of(a, b));
            if (eggs.isEmpty()) return "Esta pareja no puede producir una cría";
            // Fails only when every possible egg's species is disallowed; one allowed species is
            // enough to pass.
            return eggs.stream().noneMatch(e -> BreedingRuntime.allowed(e.getKey().getSpecies()))
                    ? "La generación de sus posibles crías está deshabilitada" : "";
        } catch (Exception error) {
            // Any exception from the egg lookup turns into this message instead of propagating to
            // the caller.
            return "No se pudieron validar los datos de especie o forma";
        }
    }
}
