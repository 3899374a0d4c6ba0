// Stand-in for Cobblemon's species features: named flags and strings a Pokémon carries, usable as properties.
package com.cobblemon.mod.common.api.pokemon.feature

import com.cobblemon.mod.common.api.pokemon.CustomPokemonProperty
import com.cobblemon.mod.common.pokemon.Pokemon

sealed interface SpeciesFeature : CustomPokemonProperty {
    val name: String
}

class FlagSpeciesFeature(override val name: String, var enabled: Boolean) : SpeciesFeature {
    override fun asString() = "$name=$enabled"
    override fun apply(pokemon: Pokemon) = pokemon.setFeature(FlagSpeciesFeature(name, enabled))
}

class StringSpeciesFeature(override val name: String, var value: String) : SpeciesFeature {
    override fun asString() = "$name=$value"
    override fun apply(pokemon: Pokemon) = pokemon.setFeature(StringSpeciesFeature(name, value))
}
