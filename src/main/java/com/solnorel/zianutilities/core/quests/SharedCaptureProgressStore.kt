/*
 * Per-player storage of shared-capture progress, with a method that runs an action under one
 * player's lock.
 */
package com.solnorel.zianutilities.core.quests

import java.util.UUID

interface SharedCaptureProgressStore {
    fun <T> withPlayerLock(playerId: UUID, action: () -> T): T
    fun load(playerId: UUID): SharedCaptureProgress?
    fun save(progress: SharedCaptureProgress)
    fun archiveAndClear(progress: SharedCaptureProgress)
}
