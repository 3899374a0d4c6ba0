/*
 * Models the three outcomes of a reward delivery: applied, rejected with a reason, or uncertain
 * with a reason.
 */
package com.solnorel.zianutilities.core.rewards

sealed interface RewardDeliveryResult {
    data object Applied : RewardDeliveryResult

    data class Rejected(
        val reason: String,
    ) : RewardDeliveryResult

    data class Uncertain(
        val reason: String,
    ) : RewardDeliveryResult
}
