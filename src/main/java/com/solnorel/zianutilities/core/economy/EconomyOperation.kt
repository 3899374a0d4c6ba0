package com.solnorel.zianutilities.core.economy

import java.util.UUID

/**
 * A charge of amount units of currency to a player; operationId makes a repeated request charge once.
 */
data class EconomyOperation(
    val operationId: UUID,
    val playerId: UUID,
    val currency: String,
    val amount: Long,
)
