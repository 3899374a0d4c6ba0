// Stand-in for Cobblemon's player data: each player's Pokédex, kept in memory.
package com.cobblemon.mod.common.api.storage.player

import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

class PlayerDataStoreManager {
    private val pokedex = HashMap<UUID, PokedexManager>()

    fun getPokedexData(playerID: UUID): PokedexManager = pokedex.getOrPut(playerID) { PokedexManager(playerID) }
}

class PokedexManager(val playerID: UUID) {
    /** Species id and form of every Pokémon obtained, e.g. "cobblemon:vulpix alola". */
    val obtained = linkedSetOf<String>()

    fun obtain(pokemon: Pokemon) { obtained += "${pokemon.species.resourceIdentifier} ${pokemon.form.formOnlyShowdownId()}" }
}
