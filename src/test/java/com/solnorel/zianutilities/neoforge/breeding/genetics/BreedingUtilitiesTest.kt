/*
 * Checks breeding genetics on Cobblemon Pokémon built from property strings. It covers which
 * species and form an egg can be, the Ditto rules, the mean IVs that generate produces compared
 * with BreedingEstimate, and whether FrozenOffspring repeats a child from a seed and materialize
 * rebuilds it. GeneticsSettings.dittoAndDittoRandomEgg is global state, so the test that turns it
 * on restores it in finally.
 */
package com.solnorel.zianutilities.neoforge.breeding.genetics

import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.solnorel.zianutilities.neoforge.breeding.BreedingEstimate
import kotlin.math.abs
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BreedingUtilitiesTest {
    /**
     * Fixes the stat order for IV lists and estimate indices: index 0 is HP, index 5 is Speed.
     */
    private val order = listOf(Stats.HP, Stats.ATTACK, Stats.DEFENCE, Stats.SPECIAL_ATTACK, Stats.SPECIAL_DEFENCE, Stats.SPEED)

    private fun mon(text: String) = PokemonProperties.parse(text).create()

    /**
     * Renders each possible egg as "species form", for example "vulpix alola".
     */
    private fun eggs(a: String, b: String) = BreedingUtilities.getPossibleEggs(listOf(mon(a), mon(b)))
        .map { "${it.key.species.showdownId()} ${it.key.formOnlyShowdownId()}" }

    @Test
    fun offspringIsTheMotherSideFirstStageAndDittoRules() {
        // The egg is the mother line's first stage in her form: a female Alolan Ninetales gives
        // Alolan Vulpix, and a female Venusaur with Charmander gives Bulbasaur.
        assertEquals(listOf("vulpix alola"), eggs("vulpix gender=male", "ninetales form=alola gender=female"))
        assertEquals(listOf("bulbasaur normal"), eggs("venusaur gender=female", "charmander gender=male"))
        // With Ditto, the other parent's line is used, on either side.
        assertEquals(listOf("vulpix normal"), eggs("ditto", "ninetales gender=male"))
        assertEquals(listOf("magnemite normal"), eggs("magnemite", "ditto"))
        // Each of these pairs yields no egg, Ditto with Ditto included while the setting is off.
        for ((a, b) in listOf("ditto" to "ditto", "mewtwo" to "ditto", "vulpix gender=male" to "ninetales gender=male",
                "magnemite" to "vulpix gender=female", "wooloo gender=male" to "charmander gender=female")) {
            assertEquals(emptyList<String>(), eggs(a, b), "$a + $b")
        }
        GeneticsSettings.dittoAndDittoRandomEgg = true
        try {
            val any = eggs("ditto", "ditto")
            assertTrue("vulpix alola" in any && "wooloo normal" in any && "bulbasaur normal" in any)
            // The random pool holds no Ditto, Mewtwo or evolved Ninetales.
            assertTrue(any.none { it.startsWith("ditto") || it.startsWith("mewtwo") || it.startsWith("ninetales") })
            // The filter narrows the candidates; accepting only Wooloo forces the pick.
            val onlyWooloo = BreedingUtilities.generate(listOf(mon("ditto"), mon("ditto")), Random(1)) { it.species.showdownId() == "wooloo" }
            assertEquals("wooloo", onlyWooloo!!.species)
        } finally {
            GeneticsSettings.dittoAndDittoRandomEgg = false
        }
        val pair = listOf(mon("vulpix gender=male"), mon("vulpix gender=female"))
        // When the filter rejects everything, generate returns null while FrozenOffspring.generate
        // throws.
        assertNull(BreedingUtilities.generate(pair, Random(1)) { false })
        assertThrows(IllegalStateException::class.java) { FrozenOffspring.generate(pair, 1L, { false }, 0.0) }
    }

    @Test
    fun meanIvsAreBreedingEstimateForKnotAndPowerItems() {
        val a = listOf(31, 31, 31, 31, 31, 31)
        val b = listOf(20, 20, 20, 20, 20, 0)
        fun parent(ivs: List<Int>, extra: String) =
            mon("vulpix " + order.zip(ivs).joinToString(" ") { (s, iv) -> "${s.showdownId}_iv=$iv" } + extra)
        // Parent a has all 31s and b has 20s with Speed 0, so the weight holder a gives Power(0,
        // 31) and the anklet holder b gives Power(5, 0); the knot case passes true.
        val cases = listOf(
            Triple("", "", BreedingEstimate.ivs(a, b, false, listOf())),
            Triple(" held_item=cobblemon:power_weight", " held_item=cobblemon:destiny_knot",
                BreedingEstimate.ivs(a, b, true, listOf(BreedingEstimate.Power(0, 31)))),
            Triple(" held_item=cobblemon:power_weight", " held_item=cobblemon:power_anklet",
                BreedingEstimate.ivs(a, b, false, listOf(BreedingEstimate.Power(0, 31), BreedingEstimate.Power(5, 0)))),
        )
        for ((itemA, itemB, expected) in cases) {
            val parents = listOf(parent(a, " gender=female$itemA"), parent(b, " gender=male$itemB"))
            val sums = IntArray(6)
            val runs = 4000
            for (seed in 0 until runs) {
                val ivs = BreedingUtilities.generate(parents, Random(seed)) { true }!!.ivs!!
                order.forEachIndexed { i, stat -> sums[i] += ivs[stat]!! }
            }
            // Each stat's mean over 4000 seeded children must land within 1.0 of the estimate.
            order.indices.forEach { i ->
                assertTrue(abs(sums[i] / runs.toDouble() - expected[i]) <= 1.0, "$itemA/$itemB stat $i: ${sums[i] / runs.toDouble()} vs $expected")
            }
        }
    }

    @Test
    fun seedRepeatsTheChildAndMaterializeRebuildsIt() {
        val pairs = listOf(
            listOf(mon("wooloo gender=male"), mon("wooloo gender=female ability=bulletproof pokeball=cobblemon:great_ball")),
            listOf(mon("ninetales form=alola gender=female"), mon("ditto")),
        )
        for (parents in pairs) {
            // The same parents and seed give the same properties and traits; 1.0 as the last
            // argument makes the child alpha, while 0.0 below does not.
            val first = FrozenOffspring.generate(parents, 42L, { true }, 1.0)
            val again = FrozenOffspring.generate(parents, 42L, { true }, 1.0)
            assertEquals(first.properties(), again.properties())
            assertEquals(listOf(first.ivs(), first.nature(), first.ability(), first.gender(), first.shiny()),
                listOf(again.ivs(), again.nature(), again.ability(), again.gender(), again.shiny()))
            assertNotEquals(first.uuid(), again.uuid())
            assertTrue(first.alpha())
            val child = FrozenOffspring.materialize(first)
            assertTrue(FrozenOffspring.matches(child, first))
            // again shares every listed trait with first but not its uuid, yet does not match, so
            // matches checks more than those traits.
            assertFalse(FrozenOffspring.matches(FrozenOffspring.materialize(again), first))
            assertEquals(1, child.level)
        }
        val wooloo = FrozenOffspring.generate(pairs[0], 7L, { true }, 0.0)
        // The mother's hidden ability and ball pass on; the sheared flag is set on both paths.
        assertEquals(listOf("bulletproof", "cobblemon:great_ball", false), listOf(wooloo.ability(), wooloo.ball(), wooloo.alpha()))
        // materialize sets the sheared aspect on the rebuilt Wooloo.
        assertTrue("sheared" in FrozenOffspring.materialize(wooloo).aspects)
        val vulpix = FrozenOffspring.materialize(FrozenOffspring.generate(pairs[1], 7L, { true }, 0.0))
        assertEquals(listOf("vulpix", "alola"), listOf(vulpix.species.showdownId(), vulpix.form.formOnlyShowdownId()))
        // Alolan Ninetales with Ditto yields Alolan Vulpix with the alolan aspect and one of the
        // two abilities listed.
        assertTrue("alolan" in vulpix.aspects && vulpix.ability.name in listOf("snowcloak", "snowwarning"))
    }
}
