// Stand-in for Cobblemon's species and forms: labels, evolution link, egg groups, gender ratio, base stats, abilities.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.cobblemonResource
import net.minecraft.resources.ResourceLocation

class Species(
    val name: String,
    val labels: Set<String>,
    /** The standard form first. */
    val forms: List<FormData>,
    private val preEvolutionName: String?,
    /** Flag features that every Pokémon of the species carries, off at first. */
    val features: List<String>,
    val moves: List<String>,
) {
    val resourceIdentifier: ResourceLocation = cobblemonResource(showdownId())
    val standardForm: FormData get() = forms.first()
    val preEvolution: Species? get() = preEvolutionName?.let(PokemonSpecies::getByName)

    init { forms.forEach { it.species = this } }

    fun showdownId() = name.lowercase()
}

class FormData(
    val name: String,
    val aspects: List<String>,
    val eggGroups: Set<EggGroup>,
    /** Chance of a male; negative for a genderless form. */
    val maleRatio: Float,
    val baseStats: Map<Stats, Int>,
    val abilities: List<String>,
    val hiddenAbility: String?,
) {
    lateinit var species: Species
        internal set

    fun formOnlyShowdownId() = name.lowercase()
}
