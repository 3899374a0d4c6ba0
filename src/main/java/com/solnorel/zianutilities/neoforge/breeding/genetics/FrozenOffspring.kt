/*
 * Builds a bred child from two or more parents, records its traits in a BreedingJob.Child, and
 * later rebuilds and checks a Pokemon from that record. generate draws its rolls from a Random
 * seeded by the caller. It fills in gender, aspect features, level, alpha, size and the sheared
 * flag. It then copies the traits that create() chose back into the properties, so
 * properties.asString() pins the child down. materialize parses that string and repeats the same
 * create/apply steps, restoring the UUID and scale from the record. It then calls matches, which
 * compares each recorded field, so any change to generate must be mirrored in materialize and
 * matches.
 */
package com.solnorel.zianutilities.neoforge.breeding.genetics

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.solnorel.zianutilities.core.breeding.BreedingJob
import net.neoforged.fml.ModList
import java.util.UUID
import java.util.function.Predicate
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.random.Random

object FrozenOffspring {

    @JvmStatic
    fun generate(
        parents: List<Pokemon>,
        seed: Long,
        allowed: Predicate<FormData>,
        alphaChance: Double,
    ): BreedingJob.Child {
        // alphaChance is a probability; a value outside 0..1 makes require throw
        // IllegalArgumentException.
        require(alphaChance in 0.0..1.0)
        // Rolls drawn from this Random, here and inside BreedingUtilities, repeat for the same
        // seed.
        val random = Random(seed)
        // A null result means no child could be produced, and error() throws
        // IllegalStateException.
        val properties = BreedingUtilities.generate(parents, random, allowed)
            ?: error("Padres incompatibles o generaci\u00f3n del hijo bloqueada")

        // species!! assumes the generated properties always carry a species name, and a name
        // missing from the registry fails generation.
        val species = PokemonSpecies.getByName(properties.species!!)
            ?: error("Especie no disponible")
        // Picks the form whose form-only id equals the rolled form and falls back to the standard
        // form when none matches.
        val form = species.forms.firstOrNull { it.formOnlyShowdownId() == properties.form }
            ?: species.standardForm

        // Gender is rolled only when still unset, and a negative maleRatio means genderless; for
        // example, with maleRatio 0.875, a nextFloat of 0.4 gives MALE and 0.9 gives FEMALE.
        if (properties.gender == null) properties.gender = when {
            form.maleRatio < 0F -> Gender.GENDERLESS
            random.nextFloat() < form.maleRatio -> Gender.MALE
            else -> Gender.FEMALE
        }

        // Each form aspect becomes an enabled flag feature plus a region_bias set to the text
        // after its last hyphen; "whitestriped" has no hyphen, so region_bias becomes
        // "whitestriped", and it also gets white fish_stripes.
        form.aspects.forEach { aspect ->
            properties.customProperties.add(FlagSpeciesFeature(aspect, true))
            if (aspect == "whitestriped") {
                properties.customProperties.add(StringSpeciesFeature("fish_stripes", "white"))
            }
            properties.customProperties.add(StringSpeciesFeature("region_bias", aspect.split("-").last()))
        }

        // Level 1 is required later by matches.
        properties.level = 1
        // An inherited alpha value wins, otherwise it is rolled against alphaChance. The flag is
        // cleared around create() and put back through apply(), in the same order materialize
        // uses.
        val pendingAlpha = properties.isAlpha ?: (random.nextDouble() < alphaChance)
        properties.isAlpha = null
        // Friendship 120 is set here and again in materialize.
        val child = properties.create().apply { setFriendship(120) }
        properties.isAlpha = pendingAlpha
        properties.apply(child)

        // Size only comes from that mod when it is loaded, reached by reflection; the value goes
        // into the record so materialize restores it instead of rolling again.
        if (ModList.get().isLoaded("cobblemonsizevariation")) {
            val sizerClass = Class.forName("dev.cudzer.cobblemonsizevariation.CobblemonSizeVariation")
            val sizerInstance = sizerClass.getField("SIZER").get(null)
            val getSize = Class.forName("dev.cudzer.cobblemonsizevariation.sizing.algorithms.ISizer")
                .getMethod("getSize")
            child.scaleModifier = (getSize.invoke(sizerInstance) as Number).toFloat()
        }

        // For wooloo and mareep, an existing sheared flag is switched on, marked dirty and the
        // aspects refreshed; materialize does the same.
        if (child.species.showdownId() in setOf("wooloo", "mareep")) {
            child.features
                .filterIsInstance<FlagSpeciesFeature>()
                .firstOrNull { it.name == "sheared" }
                ?.let {
                    it.enabled = true
                    child.markFeatureDirty(it)
                    child.updateAspects()
                }
        }

        // The random UUID is the child's identity, and matches requires the rebuilt Pokemon to
        // carry it.
        val uuid = UUID.randomUUID()
        child.uuid = uuid
        // Writes back the traits create() settled on, so the serialized properties reproduce them
        // rather than re-rolling.
        properties.ability = child.ability.name
        properties.nature = child.nature.name.toString()
        properties.gender = child.gender
        properties.ivs = child.ivs
        properties.pokeball = child.caughtBall.name.toString()
        properties.shiny = child.shiny
        properties.form = child.form.formOnlyShowdownId()

        // IVs are recorded in the fixed order HP, Attack, Defence, Special Attack, Special
        // Defence, Speed, with a missing IV stored as 0.
        return BreedingJob.Child(
            1,
            uuid,
            child.species.resourceIdentifier.toString(),
            child.form.formOnlyShowdownId(),
            properties.asString(),
            listOf(
                Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED,
            ).map { child.ivs[it] ?: 0 },
            child.nature.name.toString(),
            child.ability.name,
            child.gender.name,
            child.caughtBall.name.toString(),
            child.shiny,
            child.isAlpha(),
            child.scaleModifier,
        )
    }

    @JvmStatic
    fun matches(pokemon: Pokemon, child: BreedingJob.Child): Boolean {
        // Every move in the recorded properties must be known, by name, from the accessible moves
        // or the current move set; a record with no moves passes this part.
        val requestedMoves = PokemonProperties.parse(child.properties()).moves.orEmpty()
        val knownMoves = (pokemon.allAccessibleMoves.map { it.name } + pokemon.moveSet.moves.map { it.template.name }).toSet()

        // Every recorded field must agree, and scale is a float, so it is compared within 1e-5
        // instead of for equality.
        return requestedMoves.all(knownMoves::contains) &&
            pokemon.level == 1 &&
            pokemon.uuid == child.uuid() &&
            pokemon.species.resourceIdentifier.toString() == child.species() &&
            pokemon.form.formOnlyShowdownId() == child.form() &&
            pokemon.gender.name == child.gender() &&
            pokemon.shiny == child.shiny() &&
            pokemon.isAlpha() == child.alpha() &&
            pokemon.nature.name.toString() == child.nature() &&
            pokemon.ability.name == child.ability() &&
            pokemon.caughtBall.name.toString() == child.ball() &&
            listOf(
                Stats.HP, Stats.ATTACK, Stats.DEFENCE,
                Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED,
            ).map { pokemon.ivs[it] ?: 0 } == child.ivs() &&
            abs(pokemon.scaleModifier - child.scale()) < 1.0e-5
    }

    @JvmStatic
    fun materialize(child: BreedingJob.Child): Pokemon {
        // Follows generate's order: clear alpha, create, restore alpha, then apply.
        val properties = PokemonProperties.parse(child.properties())
        val originalAlpha = properties.isAlpha
        properties.isAlpha = null
        val pokemon = properties.create()
        properties.isAlpha = originalAlpha
        properties.apply(pokemon)
        // UUID and scale come straight from the record, so the rebuilt Pokemon takes the generated
        // identity and size.
        pokemon.uuid = child.uuid()
        pokemon.scaleModifier = child.scale()
        pokemon.setFriendship(120)
        if (pokemon.species.showdownId() in setOf("wooloo", "mareep")) {
            pokemon.features.filterIsInstance<FlagSpeciesFeature>().firstOrNull { it.name == "sheared" }?.let {
                it.enabled = true
                pokemon.markFeatureDirty(it)
                pokemon.updateAspects()
            }
        }
        // check throws IllegalStateException when the rebuilt Pokemon differs from the reserved
        // record in any compared field.
        check(matches(pokemon, child)) { "El hijo no coincide con el registro reservado" }
        return pokemon
    }
}
