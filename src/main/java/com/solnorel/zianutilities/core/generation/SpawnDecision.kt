package com.solnorel.zianutilities.core.generation

/**
 * Whether a species may appear under the enabled generations.
 */
sealed interface SpawnDecision {
    data object Allow : SpawnDecision

    /**
     * Deny carries the reason the species was refused.
     */
    data class Deny(
        val reason: String,
    ) : SpawnDecision
}
