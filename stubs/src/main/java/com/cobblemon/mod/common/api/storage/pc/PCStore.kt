// Stand-in for Cobblemon's PC: one box of PCStore.SLOTS slots, few enough to fill in a test.
package com.cobblemon.mod.common.api.storage.pc

import com.cobblemon.mod.common.api.storage.PokemonStore
import com.cobblemon.mod.common.api.storage.StorePosition
import java.util.UUID

data class PCPosition(val box: Int, val slot: Int) : StorePosition

class PCStore(playerUUID: UUID) : PokemonStore<PCPosition>(playerUUID, SLOTS) {
    override fun position(index: Int) = PCPosition(0, index)

    companion object {
        const val SLOTS = 30
    }
}
