/*
 * The three outcomes of an economy change: applied, rejected with a reason, or uncertain.
 */
package com.solnorel.zianutilities.core.economy

sealed interface EconomyMutationResult {
    data object Applied : EconomyMutationResult

    data class Rejected(
        val reason: String,
    ) : EconomyMutationResult

    data class Uncertain(
        val reason: String,
    ) : EconomyMutationResult
}
