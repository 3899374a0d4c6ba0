package com.solnorel.zianutilities.core.quests

import com.solnorel.zianutilities.core.generation.Generation
import java.time.Instant
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CaptureMissionServiceTest {
    private class MemoryStore : SharedCaptureProgressStore {
        val saved = HashMap<UUID, SharedCaptureProgress>()
        val archived = ArrayList<SharedCaptureProgress>()
        override fun <T> withPlayerLock(playerId: UUID, action: () -> T): T = synchronized(this) { action() }
        override fun load(playerId: UUID) = saved[playerId]
        override fun save(progress: SharedCaptureProgress) {
            saved[progress.playerId] = progress
        }
        override fun archiveAndClear(progress: SharedCaptureProgress) {
            archived += progress
            saved.remove(progress.playerId)
        }
    }

    private val player = UUID.randomUUID()
    private val store = MemoryStore()
    private var now = 0L
    private val service = CaptureMissionService(store) { now }

    private fun at(utc: String) {
        now = Instant.parse(utc).toEpochMilli()
    }

    private fun capture(species: String, generations: Set<Generation> = emptySet()) =
        service.recordCapture(player, species, generations, setOf(Generation.GEN_1))

    @Test
    fun fiveCapturesCompleteOnACaptureSlot() {
        // 18:00Z is 13:00 in Guayaquil: slot 4, an even slot, counts every capture.
        at("2025-03-10T18:00:00Z")
        repeat(4) { assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:pikachu")) }
        assertEquals(SharedCaptureResult.COMPLETED, capture("cobblemon:pikachu"))
        assertEquals(SharedCaptureResult.ALREADY_COMPLETED, capture("cobblemon:eevee"))
        val progress = service.inspect(player)!!
        assertEquals(SharedCaptureSchedule.at(now).id, progress.assignmentId)
        assertEquals(5, progress.captures)
        assertTrue(progress.completed)
    }

    @Test
    fun distinctSpeciesSlotCountsASpeciesOnce() {
        // 15:00Z is 10:00 in Guayaquil: slot 3, an odd slot, counts distinct species.
        at("2025-03-10T15:00:00Z")
        assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:pikachu"))
        assertEquals(SharedCaptureResult.DUPLICATE_SPECIES, capture("cobblemon:pikachu"))
        listOf("eevee", "mareep", "wooloo").forEach { assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:$it")) }
        assertEquals(SharedCaptureResult.COMPLETED, capture("cobblemon:ditto"))
        assertEquals(5, service.inspect(player)!!.captures)
    }

    @Test
    fun slotsFollowGuayaquilTimeAndANewSlotStartsFresh() {
        // 15:00Z is a three-hour mark in UTC but not in Guayaquil (10:00): same mission.
        at("2025-03-10T14:59:59Z")
        capture("cobblemon:pikachu")
        at("2025-03-10T15:00:00Z")
        capture("cobblemon:eevee")
        at("2025-03-10T16:59:59.999Z")
        capture("cobblemon:mareep")
        val old = service.inspect(player)!!
        assertEquals(3, old.captures)
        assertTrue(store.archived.isEmpty())
        // 17:00Z is 12:00 in Guayaquil: a new slot.
        at("2025-03-10T17:00:00Z")
        assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:pikachu"))
        assertEquals(listOf(old), store.archived)
        val fresh = service.inspect(player)!!
        assertNotEquals(old.assignmentId, fresh.assignmentId)
        assertEquals(1, fresh.captures)
        assertEquals(setOf("cobblemon:pikachu"), fresh.species)
    }

    @Test
    fun speciesOfOnlyDisabledGenerationsIsIgnored() {
        at("2025-03-10T18:00:00Z")
        assertEquals(SharedCaptureResult.IGNORED_GENERATION, capture("cobblemon:sprigatito", setOf(Generation.GEN_9)))
        assertNull(service.inspect(player))
        assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:unlabelled"))
        assertEquals(SharedCaptureResult.ADVANCED, capture("cobblemon:pikachu", setOf(Generation.GEN_1, Generation.GEN_2)))
        assertEquals(2, service.inspect(player)!!.captures)
    }
}
