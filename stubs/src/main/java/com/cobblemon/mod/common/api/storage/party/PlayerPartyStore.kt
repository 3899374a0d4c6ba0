// Stand-in for Cobblemon's player party: six slots.
package com.cobblemon.mod.common.api.storage.party

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.StorePosition
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.UUID

data class PartyPosition(val slot: Int) : StorePosition

class PlayerPartyStore(playerUUID: UUID) : PokemonStore<PartyPosition>(playerUUID, 6) {
    override fun position(index: Int) = PartyPosition(index)

    operator fun get(slot: Int): Pokemon? = slots.getOrNull(slot)
}
