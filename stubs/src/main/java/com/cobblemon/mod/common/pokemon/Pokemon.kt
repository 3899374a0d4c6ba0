// Stand-in for Cobblemon's Pokémon and its parts (gender, IVs, nature, ability, ball), saved as JSON.
package com.cobblemon.mod.common.pokemon

import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.MoveTemplate
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.cobblemonResource
import com.google.gson.JsonObject
import java.util.EnumMap
import java.util.UUID
import kotlin.random.Random
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.item.ItemStack

/** Built with a species and form and random gender, IVs, nature and ability; properties set the rest. */
class Pokemon(var species: Species, var form: FormData = species.standardForm) {
    var uuid: UUID = UUID.randomUUID()
    var level = 1
    var gender = form.maleRatio.let { if (it < 0F) Gender.GENDERLESS else if (Random.nextFloat() < it) Gender.MALE else Gender.FEMALE }
    val ivs = IVs().also { ivs -> Stats.entries.forEach { ivs[it] = Random.nextInt(32) } }
    var nature = Natures.all().random()
    var ability = Ability(form.abilities.random())
    var caughtBall = PokeBall(cobblemonResource("poke_ball"))
    var shiny = false
    internal var alpha = false
    var scaleModifier = 1F
    var originalTrainer: UUID? = null
    private var friendshipValue = 70
    val friendship get() = friendshipValue
    val features: MutableList<SpeciesFeature> = species.features.mapTo(mutableListOf()) { FlagSpeciesFeature(it, false) }
    var aspects: Set<String> = emptySet()
        private set
    val persistentData = CompoundTag()
    val moveSet = MoveSet().apply { moves = species.moves.take(4).map { Move(MoveTemplate(it)) } }
    val allAccessibleMoves: Set<MoveTemplate> get() = species.moves.map(::MoveTemplate).toSet()
    private var held = ItemStack.EMPTY

    init { updateAspects() }

    fun isAlpha() = alpha

    fun setFriendship(value: Int) { friendshipValue = value.coerceIn(0, 255) }

    fun heldItem(): ItemStack = held

    /** Gives the stack to the Pokémon and returns what it held. */
    fun swapHeldItem(stack: ItemStack): ItemStack = held.also { held = stack }

    /** Level formula with EV 0; the nature raises one stat by a tenth and lowers another. */
    fun getStat(stat: Stats): Int {
        val base = form.baseStats.getValue(stat)
        val iv = ivs[stat] ?: 0
        if (stat == Stats.HP) return if (base == 1) 1 else (2 * base + iv) * level / 100 + level + 10
        val tenths = 10 + (if (stat == nature.increasedStat) 1 else 0) - (if (stat == nature.decreasedStat) 1 else 0)
        return ((2 * base + iv) * level / 100 + 5) * tenths / 10
    }

    fun getDisplayName(showTitle: Boolean): MutableComponent =
        Component.translatableWithFallback("cobblemon.species.${species.showdownId()}.name", species.name)

    internal fun setFeature(feature: SpeciesFeature) {
        features.removeIf { it.name == feature.name }
        features += feature
        updateAspects()
    }

    /** Would sync the changed feature to clients; the stand-in has no clients, so nothing is sent. */
    fun markFeatureDirty(feature: SpeciesFeature) {}

    /** The form's aspects, the names of enabled flags and the values of string features. */
    fun updateAspects() {
        aspects = form.aspects.toSet() + features.mapNotNull {
            when (it) { is FlagSpeciesFeature -> it.name.takeIf { _ -> it.enabled }; is StringSpeciesFeature -> it.value }
        }
    }

    fun saveToJSON(): JsonObject = JsonObject().apply {
        addProperty("uuid", uuid.toString())
        addProperty("properties", PokemonProperties().also { p ->
            p.species = species.showdownId(); p.form = form.formOnlyShowdownId(); p.level = level; p.gender = gender
            p.shiny = shiny; p.nature = nature.name.toString(); p.ability = ability.name; p.pokeball = caughtBall.name.toString()
            p.ivs = ivs; p.isAlpha = alpha; p.moves = moveSet.moves.map { it.template.name }.ifEmpty { null }
            p.heldItem = if (held.isEmpty) null else BuiltInRegistries.ITEM.getKey(held.item).toString()
            p.customProperties.addAll(features)
        }.asString())
        addProperty("friendship", friendshipValue)
        addProperty("scale", scaleModifier)
        originalTrainer?.let { addProperty("trainer", it.toString()) }
        // Every key is written through getBoolean, so only booleans survive, unlike Cobblemon,
        // which keeps the whole tag.
        add("data", JsonObject().also { data -> persistentData.allKeys.forEach { data.addProperty(it, persistentData.getBoolean(it)) } })
    }

    companion object {
        @JvmStatic
        fun loadFromJSON(json: JsonObject): Pokemon = PokemonProperties.parse(json["properties"].asString).create().apply {
            uuid = UUID.fromString(json["uuid"].asString)
            setFriendship(json["friendship"].asInt)
            scaleModifier = json["scale"].asFloat
            originalTrainer = json["trainer"]?.let { UUID.fromString(it.asString) }
            json.getAsJsonObject("data").entrySet().forEach { (key, value) -> persistentData.putBoolean(key, value.asBoolean) }
        }
    }
}

enum class Gender { MALE, FEMALE, GENDERLESS }

/** Individual values by stat, 0..31; properties may hold only some stats. */
class IVs {
    private val values = EnumMap<Stats, Int>(Stats::class.java)

    operator fun get(stat: Stats): Int? = values[stat]

    operator fun set(stat: Stats, value: Int) { values[stat] = value.coerceIn(0, 31) }
}

class Nature(val name: ResourceLocation, val increasedStat: Stats, val decreasedStat: Stats)

object Natures {
    /**
     * Neutral natures get the same stat raised and lowered, so getStat's tenths stay 10 (hardy:
     * ATTACK both ways, 10 + 1 - 1); Cobblemon gives them null stats instead.
     */
    private val order = listOf(Stats.ATTACK, Stats.DEFENCE, Stats.SPEED, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE)
    // Row: the raised stat; column: the lowered one (the diagonal is neutral).
    private val natures = ("hardy lonely brave adamant naughty bold docile relaxed impish lax timid hasty serious jolly naive " +
            "modest mild quiet bashful rash calm gentle sassy careful quirky").split(" ")
        .mapIndexed { i, name -> Nature(cobblemonResource(name), order[i / 5], order[i % 5]) }

    fun all(): List<Nature> = natures

    fun getNature(name: ResourceLocation): Nature? = natures.firstOrNull { it.name == name }
}

class Ability(val name: String)

class PokeBall(val name: ResourceLocation)
