/*
 * Kinds of shared mission goals; the distinct kind refuses repeated species.
 */
package com.solnorel.zianutilities.core.quests

enum class SharedCaptureObjective {
    FIVE_CAPTURES,
    FIVE_DISTINCT_SPECIES,
}
