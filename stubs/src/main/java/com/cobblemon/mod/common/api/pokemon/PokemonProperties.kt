// Stand-in for Cobblemon's Pokémon properties: parsed from and written to "key=value" text, then create or apply.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.cobblemonId
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.pokemon.Ability
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.IVs
import com.cobblemon.mod.common.pokemon.Natures
import com.cobblemon.mod.common.pokemon.PokeBall
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/** A property that is not a known key: written as one "key=value" token and applied to a Pokémon. */
interface CustomPokemonProperty {
    fun asString(): String
    fun apply(pokemon: Pokemon)
}

/**
 * Keys: species (or a bare species name), form, gender, level, shiny, nature, ability, pokeball, alpha,
 * hp_iv atk_iv def_iv spa_iv spd_iv spe_iv, moves (comma separated), held_item; any other key=value is a
 * feature: a flag for true/false (or a bare word), otherwise a string.
 */
class PokemonProperties {
    var species: String? = null
    var form: String? = null
    var gender: Gender? = null
    var level: Int? = null
    var shiny: Boolean? = null
    var nature: String? = null
    var ability: String? = null
    var pokeball: String? = null
    var ivs: IVs? = null
    var isAlpha: Boolean? = null
    var moves: List<String>? = null
    var heldItem: String? = null
    val customProperties: MutableList<CustomPokemonProperty> = mutableListOf()

    fun asString(separator: String = " "): String = listOfNotNull(
        species?.let { "species=$it" }, form?.let { "form=$it" }, gender?.let { "gender=${it.name.lowercase()}" },
        level?.let { "level=$it" }, shiny?.let { "shiny=$it" }, nature?.let { "nature=$it" }, ability?.let { "ability=$it" },
        pokeball?.let { "pokeball=$it" }, isAlpha?.let { "alpha=$it" }, moves?.let { "moves=${it.joinToString(",")}" },
        heldItem?.let { "held_item=$it" },
    ).plus(Stats.entries.mapNotNull { stat -> ivs?.get(stat)?.let { "${stat.showdownId}_iv=$it" } })
        .plus(customProperties.map { it.asString() }).joinToString(separator)

    fun create(): Pokemon {
        val species = PokemonSpecies.getByName(species ?: error("No species given")) ?: error("Unknown species $species")
        return Pokemon(species, formOf(species)).also(::apply)
    }

    fun apply(pokemon: Pokemon) {
        species?.let { pokemon.species = PokemonSpecies.getByName(it) ?: error("Unknown species $it") }
        if (species != null || form != null) pokemon.form = formOf(pokemon.species)
        gender?.let { pokemon.gender = it }
        level?.let { pokemon.level = it }
        shiny?.let { pokemon.shiny = it }
        nature?.let { pokemon.nature = Natures.getNature(cobblemonId(it)) ?: error("Unknown nature $it") }
        ability?.let { pokemon.ability = Ability(it) }
        pokeball?.let { pokemon.caughtBall = PokeBall(cobblemonId(it)) }
        ivs?.let { ivs -> Stats.entries.forEach { stat -> ivs[stat]?.let { pokemon.ivs[stat] = it } } }
        isAlpha?.let { pokemon.alpha = it }
        moves?.let { pokemon.moveSet.moves = it.map { name -> Move(MoveTemplate(name)) } }
        heldItem?.let { pokemon.swapHeldItem(ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(it)))) }
        customProperties.forEach { it.apply(pokemon) }
        pokemon.updateAspects()
    }

    private fun formOf(species: Species) = species.forms.firstOrNull { it.formOnlyShowdownId() == form } ?: species.standardForm

    companion object {
        @JvmStatic
        fun parse(text: String): PokemonProperties = PokemonProperties().apply {
            for (token in text.trim().split(Regex("\\s+")).filter(String::isNotEmpty)) {
                val key = token.substringBefore('=').lowercase()
                val value = token.substringAfter('=', "")
                val stat = Stats.entries.firstOrNull { key == "${it.showdownId}_iv" }
                when {
                    key == "species" -> species = value
                    key == "form" -> form = value
                    key == "gender" -> gender = Gender.valueOf(value.uppercase())
                    // Only the exact key level is read in this stub. Cobblemon's own parser also
                    // accepts aliases such as lvl, which this stub stores as a string feature
                    // instead.
                    key == "level" -> level = value.toInt()
                    key == "shiny" -> shiny = value != "false"
                    key == "nature" -> nature = value
                    key == "ability" -> ability = value
                    key == "pokeball" -> pokeball = value
                    key == "alpha" -> isAlpha = value != "false"
                    key == "moves" -> moves = value.split(",").filter(String::isNotEmpty)
                    key == "held_item" -> heldItem = value
                    stat != null -> (ivs ?: IVs().also { ivs = it })[stat] = value.toInt()
                    '=' !in token && species == null && PokemonSpecies.getByName(key) != null -> species = key
                    value.isEmpty() || value == "true" || value == "false" -> customProperties += FlagSpeciesFeature(key, value != "false")
                    else -> customProperties += StringSpeciesFeature(key, value)
                }
            }
        }
    }
}
