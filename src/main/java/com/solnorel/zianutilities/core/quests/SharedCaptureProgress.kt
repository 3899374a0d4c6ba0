package com.solnorel.zianutilities.core.quests

import java.util.UUID

/**
 * A player's counted captures for the mission whose id is assignmentId.
 */
data class SharedCaptureProgress(
    val playerId: UUID,
    val assignmentId: UUID,
    val captures: Int,
    val species: Set<String>,
    val completed: Boolean,
)
