package com.solnorel.zianutilities.core.economy

/**
 * Either the amount read or the reason the balance could not be read.
 */
sealed interface EconomyBalanceResult {
    data class Available(
        val amount: Long,
    ) : EconomyBalanceResult

    /**
     * The balance could not be read.
     */
    data class Unavailable(
        val reason: String,
    ) : EconomyBalanceResult
}
