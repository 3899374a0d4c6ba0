// Stand-in for Cobblemon's Pokémon stores: fixed slots by position, iterable, saved as JSON.
package com.cobblemon.mod.common.api.storage

import com.cobblemon.mod.common.pokemon.Pokemon
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.UUID

interface StorePosition

abstract class PokemonStore<T : StorePosition>(val uuid: UUID, size: Int) : Iterable<Pokemon> {
    protected val slots = arrayOfNulls<Pokemon>(size)

    protected abstract fun position(index: Int): T

    fun getFirstAvailablePosition(): T? = slots.indexOf(null).takeIf { it >= 0 }?.let(::position)

    operator fun get(uuid: UUID): Pokemon? = slots.firstOrNull { it?.uuid == uuid }

    /** Puts the Pokémon in the first free slot; false when the store is full. */
    fun add(pokemon: Pokemon): Boolean {
        val index = slots.indexOf(null)
        if (index < 0) return false
        slots[index] = pokemon
        return true
    }

    fun remove(pokemon: Pokemon): Boolean {
        val index = slots.indexOf(pokemon)
        if (index >= 0) slots[index] = null
        return index >= 0
    }

    override fun iterator(): Iterator<Pokemon> = slots.filterNotNull().iterator()

    fun saveToJSON(): JsonObject = JsonObject().apply {
        add("slots", JsonArray().also { array -> slots.forEach { array.add(it?.saveToJSON() ?: JsonNull.INSTANCE) } })
    }

    fun loadFromJSON(json: JsonObject) {
        json.getAsJsonArray("slots").forEachIndexed { i, slot -> slots[i] = if (slot.isJsonNull) null else Pokemon.loadFromJSON(slot.asJsonObject) }
    }
}
