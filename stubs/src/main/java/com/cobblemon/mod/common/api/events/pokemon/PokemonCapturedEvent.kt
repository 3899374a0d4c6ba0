// Stand-in for Cobblemon's capture event: the Pokémon caught and the player who caught it.
package com.cobblemon.mod.common.api.events.pokemon

import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.server.level.ServerPlayer

class PokemonCapturedEvent(val pokemon: Pokemon, val player: ServerPlayer)
