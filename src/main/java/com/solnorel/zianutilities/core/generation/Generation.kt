package com.solnorel.zianutilities.core.generation

/**
 * The main-series generations; the number of each is its ordinal plus one.
 */
enum class Generation {
    /**
     * Entry order sets the numbers, so reordering renumbers every generation.
     */
    GEN_1, GEN_2, GEN_3, GEN_4, GEN_5, GEN_6, GEN_7, GEN_8, GEN_9,
}
