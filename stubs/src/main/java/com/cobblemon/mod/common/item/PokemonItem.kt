// Stand-in for Cobblemon's Pokémon model item: a stack showing a species with aspects, sent with its stack.
package com.cobblemon.mod.common.item

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.component.DataComponentType
import net.minecraft.network.RegistryFriendlyByteBuf
import net.minecraft.network.chat.Component
import net.minecraft.network.codec.StreamCodec
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

data class PokemonItemData(val species: ResourceLocation, val aspects: List<String>)

class PokemonItem : Item(Properties()) {
    override fun getName(stack: ItemStack): Component =
        stack.get(POKEMON)?.let { PokemonSpecies.getByIdentifier(it.species) }
            ?.let { Component.translatableWithFallback("cobblemon.species.${it.showdownId()}.name", it.name) } ?: super.getName(stack)

    companion object {
        @JvmField
        val POKEMON = DataComponentType("cobblemon:pokemon_item", StreamCodec.of<RegistryFriendlyByteBuf, PokemonItemData>({ b, data ->
            b.writeUtf(data.species.toString(), 256)
            b.writeVarInt(data.aspects.size)
            data.aspects.forEach { b.writeUtf(it, 256) }
        }, { b -> PokemonItemData(ResourceLocation.parse(b.readUtf(256)), List(b.readVarInt()) { b.readUtf(256) }) }))

        fun from(pokemon: Pokemon): ItemStack = from(pokemon.species, *pokemon.aspects.toTypedArray())

        fun from(species: Species, vararg aspects: String): ItemStack =
            ItemStack(CobblemonItems.POKEMON_MODEL).apply { set(POKEMON, PokemonItemData(species.resourceIdentifier, aspects.toList())) }
    }
}
