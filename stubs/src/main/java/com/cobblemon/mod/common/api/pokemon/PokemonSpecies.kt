// Stand-in for Cobblemon's species registry: a small table of species, enough for the breeding rules.
package com.cobblemon.mod.common.api.pokemon

import com.cobblemon.mod.common.CobblemonItems
import com.cobblemon.mod.common.api.pokemon.egg.EggGroup
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.FormData
import com.cobblemon.mod.common.pokemon.Species
import net.minecraft.resources.ResourceLocation

object PokemonSpecies {
    private val byName = LinkedHashMap<String, Species>()
    val species: Collection<Species> get() = byName.values

    init {
        CobblemonItems.POKE_BALL
        // Abilities: the last one named is the hidden ability. Alola: "base stats|abilities" of the Alolan form.
        add("Bulbasaur", "gen1", "monster grass", 0.875F, "45 49 49 65 65 45", "overgrow chlorophyll", moves = "tackle growl vinewhip")
        add("Ivysaur", "gen1", "monster grass", 0.875F, "60 62 63 80 80 60", "overgrow chlorophyll", "bulbasaur", moves = "tackle growl vinewhip")
        add("Venusaur", "gen1", "monster grass", 0.875F, "80 82 83 100 100 80", "overgrow chlorophyll", "ivysaur", moves = "tackle growl vinewhip")
        add("Charmander", "gen1", "monster dragon", 0.875F, "39 52 43 60 50 65", "blaze solarpower", moves = "scratch growl ember")
        add("Vulpix", "gen1 gen7", "field", 0.25F, "38 41 40 50 65 65", "flashfire drought",
            alola = "38 41 40 50 65 65|snowcloak snowwarning", moves = "ember tailwhip")
        add("Ninetales", "gen1 gen7", "field", 0.25F, "73 76 75 81 100 100", "flashfire drought", "vulpix",
            alola = "73 67 75 81 100 109|snowcloak snowwarning", moves = "ember tailwhip")
        add("Ditto", "gen1", "ditto", -1F, "48 48 48 48 48 48", "limber imposter", moves = "transform")
        add("Magnemite", "gen1", "mineral", -1F, "25 35 70 95 55 45", "magnetpull sturdy analytic", moves = "tackle thundershock")
        add("Mewtwo", "gen1", "undiscovered", -1F, "106 110 90 154 90 130", "pressure unnerve", moves = "confusion")
        add("Wooloo", "gen8", "field", 0.5F, "42 40 55 40 45 48", "fluffy runaway bulletproof", features = "sheared")
    }

    @JvmStatic
    fun getByName(name: String): Species? = byName[name.lowercase()]

    @JvmStatic
    fun getByIdentifier(id: ResourceLocation): Species? = byName.values.firstOrNull { it.resourceIdentifier == id }

    private fun add(name: String, labels: String, groups: String, male: Float, stats: String, abilities: String,
                    pre: String? = null, alola: String? = null, features: String = "", moves: String = "tackle growl") {
        fun form(formName: String, aspects: List<String>, stats: String, abilities: String) = abilities.split(" ").let {
            FormData(formName, aspects, groups.split(" ").map { g -> EggGroup.valueOf(g.uppercase()) }.toSet(), male,
                Stats.entries.zip(stats.split(" ").map(String::toInt)).toMap(), it.dropLast(1), it.last())
        }
        val forms = listOfNotNull(form("Normal", emptyList(), stats, abilities),
            alola?.split("|")?.let { (s, a) -> form("Alola", listOf("alolan"), s, a) })
        byName[name.lowercase()] = Species(name, labels.split(" ").toSet(), forms, pre,
            features.split(" ").filter(String::isNotEmpty), moves.split(" "))
    }
}
