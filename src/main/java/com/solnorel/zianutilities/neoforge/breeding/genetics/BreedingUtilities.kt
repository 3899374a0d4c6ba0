package com.solnorel.zianutilities.neoforge.breeding.genetics

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.feature.FlagSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.feature.StringSpeciesFeature
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.IVs
import com.cobblemon.mod.common.pokemon.Natures
import com.cobblemon.mod.common.pokemon.Pokemon
import java.util.function.Predicate
import kotlin.random.Random
import net.minecraft.core.registries.BuiltInRegistries

object BreedingUtilities {
    // Same order as BreedingPreview: each power item fixes the stat at its index.
    private val STATS = listOf(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED)
    private val POWER = listOf("power_weight", "power_bracer", "power_belt", "power_lens", "power_band", "power_anklet")

    // Base shiny odds: each shinyMethod weight that applies adds one chance in this many.
    private const val SHINY_RATE = 8192F

    /**
     * The offspring forms a pair can give, each with its chance. The form comes from the mother (the
     * non-Ditto parent beside a Ditto, else the female) as the first stage of her line, in the form
     * with her form's aspects; two Dittos give any breedable first stage only with dittoAndDittoRandomEgg.
     */
    @JvmStatic
    fun getPossibleEggs(parents: List<Pokemon>): List<Map.Entry<FormData, Float>> {
        val (a, b) = parents
        if (parents.any { EggGroup.UNDISCOVERED in it.form.eggGroups }) return emptyList()
        if (parents.all(::isDitto)) {
            if (!GeneticsSettings.dittoAndDittoRandomEgg) return emptyList()
            val forms = PokemonSpecies.species.filter { it.preEvolution == null }.flatMap { it.forms }
                .filter { form -> form.eggGroups.none { it == EggGroup.DITTO || it == EggGroup.UNDISCOVERED } }
            return forms.associateWith { 1F / forms.size }.entries.toList()
        }
        if (!isDitto(a) && !isDitto(b) && (a.gender == Gender.GENDERLESS || b.gender == Gender.GENDERLESS ||
                    a.gender == b.gender || a.form.eggGroups.none(b.form.eggGroups::contains))) return emptyList()
        val mother = mother(parents)!!
        var first = mother.species
        while (true) first = first.preEvolution ?: break
        val form = first.forms.firstOrNull { it.aspects == mother.form.aspects } ?: first.standardForm
        return mapOf(form to 1F).entries.toList()
    }

    /**
     * One child of the pair, or null when no possible form is allowed. Sets species, form, IVs,
     * nature, ability, shiny, ball, inherited features and (with inheritAlpha) alpha; every roll
     * comes from random, so one seed repeats the same child.
     */
    @JvmStatic
    fun generate(parents: List<Pokemon>, random: Random, allowed: Predicate<FormData>): PokemonProperties? {
        val eggs = getPossibleEggs(parents).filter { allowed.test(it.key) }
        if (eggs.isEmpty()) return null
        var roll = random.nextFloat() * eggs.sumOf { it.value.toDouble() }
        val form = eggs.firstOrNull { roll -= it.value; roll < 0 }?.key ?: eggs.last().key
        // No mother for two Dittos: nothing of theirs but IVs passes on.
        val mother = mother(parents)
        val (a, b) = parents
        val properties = PokemonProperties()
        properties.species = form.species.showdownId()
        properties.form = form.formOnlyShowdownId()

        // 3 stats (5 with a Destiny Knot) inherited, each from either parent; a power item fixes its
        // stat from its holder (one of the two at random when both hold one) as one of them.
        val ivs = IVs()
        val open = STATS.toMutableList()
        var inherited = if (parents.any { held(it) == "destiny_knot" }) 5 else 3
        val powers = parents.filter { held(it) in POWER }
        if (powers.isNotEmpty()) {
            val holder = powers[random.nextInt(powers.size)]
            val stat = STATS[POWER.indexOf(held(holder))]
            ivs[stat] = holder.ivs[stat] ?: 0
            open -= stat
            inherited--
        }
        repeat(inherited) {
            val stat = open.removeAt(random.nextInt(open.size))
            ivs[stat] = parents[random.nextInt(2)].ivs[stat] ?: 0
        }
        open.forEach { ivs[it] = random.nextInt(32) }
        properties.ivs = ivs

        properties.nature = Natures.all()[random.nextInt(Natures.all().size)].name.toString()
        // Forced: the mother's ability as it is. Otherwise her hidden ability passes on when enabled,
        // else one of the form's common abilities.
        properties.ability = when {
            mother != null && GeneticsSettings.forcedAbilitiesEnabled -> mother.ability.name
            mother != null && GeneticsSettings.hiddenAbilitiesEnabled && form.hiddenAbility != null &&
                    mother.ability.name == mother.form.hiddenAbility -> form.hiddenAbility
            else -> form.abilities[random.nextInt(form.abilities.size)]
        }

        // masuda: parents of different original trainers; crystal: a shiny parent; always: every egg.
        val weight = GeneticsSettings.shinyMethod.entries.filter { (method, _) ->
            when (method) {
                "masuda" -> a.originalTrainer != null && b.originalTrainer != null && a.originalTrainer != b.originalTrainer
                "crystal" -> a.shiny || b.shiny
                else -> method == "always"
            }
        }.sumOf { it.value.toDouble() }
        properties.shiny = random.nextFloat() < weight / SHINY_RATE

        if (GeneticsSettings.inheritAlpha && parents.any { it.isAlpha() }) properties.isAlpha = true
        if (mother != null) {
            properties.pokeball = mother.caughtBall.name.toString()
            mother.features.filter { it.name in GeneticsSettings.inheritedFeatures }.forEach {
                properties.customProperties += when (it) {
                    is FlagSpeciesFeature -> FlagSpeciesFeature(it.name, it.enabled)
                    is StringSpeciesFeature -> StringSpeciesFeature(it.name, it.value)
                }
            }
        }
        return properties
    }

    private fun isDitto(pokemon: Pokemon) = EggGroup.DITTO in pokemon.form.eggGroups

    private fun mother(parents: List<Pokemon>): Pokemon? {
        val (a, b) = parents
        return when {
            isDitto(a) && isDitto(b) -> null
            isDitto(a) -> b
            isDitto(b) -> a
            else -> if (a.gender == Gender.FEMALE) a else b
        }
    }

    private fun held(pokemon: Pokemon): String =
        BuiltInRegistries.ITEM.getKey(pokemon.heldItem().item).let { if (it.namespace == "cobblemon") it.path else "" }
}
