/*
 * Holds global breeding-genetics switches and tables as static JVM fields, starting at the
 * defaults shown and reassignable at runtime by any caller.
 */
package com.solnorel.zianutilities.neoforge.breeding.genetics

object GeneticsSettings {

    @JvmField
    var forcedAbilitiesEnabled: Boolean = false

    @JvmField
    var hiddenAbilitiesEnabled: Boolean = true

    @JvmField
    var inheritAlpha: Boolean = false

    @JvmField
    var dittoAndDittoRandomEgg: Boolean = false

    /**
     * Maps a shiny method name to a float value; reassigning replaces the whole table.
     */
    @JvmField
    var shinyMethod: Map<String, Float> = mutableMapOf(
        "masuda" to 4F,
        "crystal" to 1F,
        "always" to 1F
    )

    /**
     * The fish_stripes and region_bias features that FrozenOffspring adds are both listed here.
     */
    @JvmField
    var inheritedFeatures: List<String> = listOf(
        "bagworm_cloak", "color", "dance_style", "fish_stripes", "striped", "magikarp_jump",
        "mooshtank", "region_bias", "alolan", "galarian", "hisuian", "paldean",
        "bull_breed", "tatsugiri_texture", "whiscash_nero", "wooper_heart", "wolf_form"
    )

}
