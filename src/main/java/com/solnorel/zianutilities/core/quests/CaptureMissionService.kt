/*
 * Counts a player's capture toward the shared mission that SharedCaptureSchedule gives for the
 * clock's current time. The generation filter runs first, without the lock. The rest runs under
 * the store's per-player lock: progress from another slot is archived and cleared, then the
 * capture is checked against the objective and saved.
 */
package com.solnorel.zianutilities.core.quests

import com.solnorel.zianutilities.core.generation.Generation
import java.util.UUID

class CaptureMissionService @JvmOverloads constructor(
    private val store: SharedCaptureProgressStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun recordCapture(
        playerId: UUID,
        speciesId: String,
        generations: Set<Generation>,
        enabled: Set<Generation>,
    ): SharedCaptureResult {
        // A species with no generation labels is not restricted.
        if (generations.isNotEmpty() && generations.none { it in enabled }) {
            // Returned before any lock or store access, so stored progress stays untouched.
            return SharedCaptureResult.IGNORED_GENERATION
        }
        return store.withPlayerLock(playerId) {
            val mission = SharedCaptureSchedule.at(clock())
            var progress = store.load(playerId)
            // Progress from an earlier slot is archived; the current slot starts from nothing.
            if (progress != null && progress.assignmentId != mission.id) {
                store.archiveAndClear(progress)
                progress = null
            }
            val current = progress ?: SharedCaptureProgress(playerId, mission.id, 0, emptySet(), false)
            when {
                current.completed -> SharedCaptureResult.ALREADY_COMPLETED
                // Only this objective refuses a repeated species. Under FIVE_CAPTURES, repeats
                // count, and adding a species already in the set leaves it unchanged.
                mission.objective == SharedCaptureObjective.FIVE_DISTINCT_SPECIES && speciesId in current.species ->
                    SharedCaptureResult.DUPLICATE_SPECIES
                else -> {
                    val captures = current.captures + 1
                    // Example: a fifth counted capture makes captures 5 and completed true. Any
                    // later call in the same slot returns ALREADY_COMPLETED.
                    val completed = captures >= GOAL
                    store.save(current.copy(captures = captures, species = current.species + speciesId, completed = completed))
                    if (completed) SharedCaptureResult.COMPLETED else SharedCaptureResult.ADVANCED
                }
            }
        }
    }

    /**
     * Returns the stored progress without comparing it to the current slot, so it may belong to an
     * earlier mission.
     */
    fun inspect(playerId: UUID): SharedCaptureProgress? = store.withPlayerLock(playerId) { store.load(playerId) }

    private companion object {
        const val GOAL = 5
    }
}
