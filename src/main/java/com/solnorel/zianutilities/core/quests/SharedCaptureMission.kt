package com.solnorel.zianutilities.core.quests

import java.util.UUID

/**
 * One schedule slot: the same id for every capture made between its start and the next slot.
 */
data class SharedCaptureMission(
    val id: UUID,
    val startEpochMs: Long,
    val objective: SharedCaptureObjective,
)
