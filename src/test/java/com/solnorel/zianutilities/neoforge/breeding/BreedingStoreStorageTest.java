/*
 * Tests the breeding job store and its offline maintenance. BreedingStore replays a journal into
 * jobs, a clock and a purchase index and appends each put; StorageMaintenance and
 * BreedingStorageMaintenance migrate, compact, archive and inspect that journal. Each check
 * reopens the store, so it runs through a full replay. read() goes through StorageFiles, which
 * after migration returns more than the raw file on disk holds.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.core.breeding.BreedingJob.Payment;
import com.solnorel.zianutilities.core.breeding.BreedingJournal;
import com.solnorel.zianutilities.core.storage.StorageFiles;
import com.solnorel.zianutilities.core.storage.StorageMaintenance;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BreedingStoreStorageTest {
    @TempDir Path dir;

    /**
     * Each call draws fresh UUIDs, so jobs never collide; only the start time, written to two
     * fields, varies, and every job starts ACTIVE.
     */
    static BreedingJob job(long start) {
        return new BreedingJob(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), new BreedingJob.Child(1, UUID.randomUUID(),
                "cobblemon:eevee", "", "eevee", List.of(1, 2, 3, 4, 5, 6), "hardy", "runaway", "MALE", "poke_ball", false, true, 1.37f),
                start, 7_200_000, 3_600_000, 0, start, BreedingJob.Status.ACTIVE, "", List.of());
    }

    static byte[] read(Path path) throws IOException { try (var in = Channels.newInputStream(StorageFiles.channel(path, StandardOpenOption.READ))) { return in.readAllBytes(); } }

    @Test void journalFollowsTheWorldAndCompacts() throws Exception {
        Path journal = dir.resolve("data/zianutilities/breeding_v1/journal.wal");
        // b carries a purchase begun at 3000 and marked APPLIED, which gives the store one receipt
        // id to index.
        BreedingJob a = job(1000), b = job(2000).begin(new BreedingJob.Purchase(UUID.randomUUID(), "avecoins:goldcoin", 1, 600_000, 600_000, Payment.PENDING), 3000)
                .payment(Payment.APPLIED, 3000), c = job(4000);
        try (BreedingStore store = new BreedingStore(journal)) { store.put(a); store.put(b); }
        byte[] plain = Files.readAllBytes(journal);
        // Migration runs with no store open and after the raw bytes were captured, so the next
        // check can show the raw file untouched.
        StorageMaintenance.migrateOffline(dir);
        try (BreedingStore store = new BreedingStore(journal)) {
            assertEquals(Map.of(a.id(), a, b.id(), b), new HashMap<>(store.jobs));
            // Adds job c and a later event moving a to DELIVERED at 5000.
            store.put(c); store.put(a.phase(BreedingJob.Status.DELIVERED, "", 5000));
        }
        // New events land in utilities.db; the preserved original file is left as it was.
        assertArrayEquals(plain, Files.readAllBytes(journal));
        assertTrue(StorageFiles.size(journal) > plain.length);
        Path config = dir.resolve("config/zianutilities-breeding.json");
        // Loading with no file present leaves a config file behind.
        BreedingConfig.load(config);
        assertTrue(Files.isRegularFile(config));

        Map<UUID, BreedingJob> jobs; long clock; Set<UUID> receipts;
        // Captures the replayed state so the store reopened after compaction can be compared with
        // it.
        try (BreedingStore store = new BreedingStore(journal)) { jobs = new HashMap<>(store.jobs); clock = store.clock; receipts = store.purchaseIndex(); }
        byte[] original = read(journal);
        BreedingStorageMaintenance.Result result = BreedingStorageMaintenance.compact(journal);
        assertEquals(3, result.jobs());
        // The archive inflates back to exactly the journal as read before compaction.
        assertArrayEquals(original, StorageFiles.inflate(read(result.archive())));
        try (BreedingStore store = new BreedingStore(journal)) {
            assertEquals(jobs, new HashMap<>(store.jobs)); assertEquals(clock, store.clock); assertEquals(receipts, store.purchaseIndex());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(); PrintStream console = System.out; System.setOut(new PrintStream(out));
        try { BreedingStorageMaintenance.main(new String[] {"inspect", journal.toString()}); } finally { System.setOut(console); }
        // Three jobs, two pending because only a was delivered, and one receipt id from b's
        // purchase.
        assertTrue(out.toString().contains(" jobs=3 pending=2 receiptIds=1"), out.toString());
    }

    @Test void unknownFieldsRefuseCompactionAndGapsRefuseReplay() throws Exception {
        Path journal = dir.resolve("journal.wal");
        JsonObject event = new JsonObject(); event.addProperty("schema", 1); event.addProperty("sequence", 1); event.addProperty("observedAt", 1);
        // bonus is a property the job format does not declare.
        JsonObject job = new Gson().toJsonTree(job(1)).getAsJsonObject(); job.addProperty("bonus", 1); event.add("job", job);
        try (BreedingJournal out = BreedingJournal.open(journal, ignored -> {})) { out.append(event.toString()); }
        byte[] before = Files.readAllBytes(journal);
        assertThrows(IOException.class, () -> BreedingStorageMaintenance.compact(journal));
        assertArrayEquals(before, Files.readAllBytes(journal));
        // A refused compaction leaves the journal byte for byte as it was and writes no other file
        // into the directory.
        try (var files = Files.list(dir)) { assertEquals(1, files.count()); }
        // The second event jumps from sequence 1 to 3, a gap that replay rejects.
        event.remove("job"); event.addProperty("sequence", 3);
        try (BreedingJournal out = BreedingJournal.open(journal, ignored -> {})) { out.append(event.toString()); }
        assertThrows(IllegalArgumentException.class, () -> new BreedingStore(journal));
    }
}
