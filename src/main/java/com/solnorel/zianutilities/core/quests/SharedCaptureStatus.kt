/*
 * Pairs a mission with a player's progress, which may be null.
 */
package com.solnorel.zianutilities.core.quests

data class SharedCaptureStatus(
    val mission: SharedCaptureMission,
    val progress: SharedCaptureProgress?,
)
