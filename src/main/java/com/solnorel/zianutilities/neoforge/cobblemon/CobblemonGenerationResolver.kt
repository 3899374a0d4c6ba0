package com.solnorel.zianutilities.neoforge.cobblemon

import com.cobblemon.mod.common.pokemon.Species
import com.solnorel.zianutilities.core.generation.Generation

/**
 * Reads a species' generations from its "gen1".."gen9" labels; a species with none gets
 * unlabelled, or no generation when that is null.
 */
class CobblemonGenerationResolver(private val unlabelled: Generation?) {
    private val label = Regex("gen([1-9])")

    fun resolve(species: Species): Set<Generation> =
        species.labels.mapNotNull { label.matchEntire(it)?.let { match -> Generation.entries[match.groupValues[1].toInt() - 1] } }
            .toSet().ifEmpty { setOfNotNull(unlabelled) }
}
