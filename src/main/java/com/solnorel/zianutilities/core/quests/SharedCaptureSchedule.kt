/*
 * Maps a timestamp to the shared mission for its three-hour slot, counted in the America/Guayaquil
 * zone's local hours.
 */
package com.solnorel.zianutilities.core.quests

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

object SharedCaptureSchedule {
    private val zone: ZoneId = ZoneId.of("America/Guayaquil")

    // Missions run in three-hour local slots; even slots count captures, odd slots count distinct species.
    fun at(epochMs: Long): SharedCaptureMission {
        val local = Instant.ofEpochMilli(epochMs).atZone(zone)
        // Integer division yields slots 0 to 7; for example 14:30 local gives slot 4, which starts
        // at 12:00.
        val slotIndex = local.hour / 3
        val localStart = local
            .withHour(slotIndex * 3)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
        val startEpochMs = localStart.toInstant().toEpochMilli()
        val objective = if (slotIndex % 2 == 0) {
            SharedCaptureObjective.FIVE_CAPTURES
        } else {
            SharedCaptureObjective.FIVE_DISTINCT_SPECIES
        }
        val key = "zianutilities:shared_capture_v1:$startEpochMs:${objective.name}"
        // A name-based UUID from slot start and objective, so every timestamp inside one slot
        // yields the same mission id.
        val id = UUID.nameUUIDFromBytes(key.toByteArray(StandardCharsets.UTF_8))
        return SharedCaptureMission(id, startEpochMs, objective)
    }
}
