// Stand-in for Cobblemon's events: an observable per event with subscribe and emit.
package com.cobblemon.mod.common.api.events

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.events.pokemon.PokemonCapturedEvent
import java.util.function.Consumer

object CobblemonEvents {
    @JvmField val POKEMON_CAPTURED = EventObservable<PokemonCapturedEvent>()
}

class EventObservable<T> {
    private val handlers = mutableListOf<Pair<Priority, Consumer<T>>>()

    fun subscribe(priority: Priority = Priority.NORMAL, handler: Consumer<T>) {
        handlers += priority to handler
        handlers.sortBy { it.first }
    }

    fun emit(event: T) = handlers.toList().forEach { it.second.accept(event) }
}
