// Stand-in for Cobblemon's egg groups (those the species table uses).
package com.cobblemon.mod.common.api.pokemon.egg

enum class EggGroup { MONSTER, GRASS, DRAGON, FIELD, MINERAL, DITTO, UNDISCOVERED }
