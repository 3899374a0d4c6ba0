// Stand-in for Cobblemon's entry object and its items: the storage and player data managers.
package com.cobblemon.mod.common

import com.cobblemon.mod.common.api.storage.PokemonStoreManager
import com.cobblemon.mod.common.api.storage.player.PlayerDataStoreManager
import com.cobblemon.mod.common.item.PokemonItem
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item

object Cobblemon {
    val storage = PokemonStoreManager()
    val playerDataManager = PlayerDataStoreManager()

    init { CobblemonItems.POKE_BALL }
}

/** Registered in BuiltInRegistries.ITEM as cobblemon:<path> when first touched. */
object CobblemonItems {
    @JvmField val POKEMON_MODEL: Item = register("pokemon_model", PokemonItem())
    @JvmField val POKE_BALL: Item = register("poke_ball", Item(Item.Properties()))
    @JvmField val DESTINY_KNOT: Item = register("destiny_knot", Item(Item.Properties()))
    /** Power weight, bracer, belt, lens, band and anklet: HP, Atk, Def, SpA, SpD, Spe. */
    @JvmField val POWER_ITEMS: List<Item> = listOf("weight", "bracer", "belt", "lens", "band", "anklet")
        .map { register("power_$it", Item(Item.Properties())) }

    private fun register(path: String, item: Item) = BuiltInRegistries.ITEM.register(cobblemonResource(path), item)
}

fun cobblemonResource(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath("cobblemon", path)

/** "adamant" reads as cobblemon:adamant, a namespaced id as itself. */
internal fun cobblemonId(id: String): ResourceLocation = if (':' in id) ResourceLocation.parse(id) else cobblemonResource(id)
