/*
 * Tests offline storage maintenance on a temporary world. world() writes two mod files backdated
 * 200 days, plus two playerdata files. migrateOffline then copies those files into a database
 * under zian-storage, writes a properties marker and fills an owners table. The first test reads
 * the copy back through PageChannel, then checks inspectOffline, a repeated migration, cleanup
 * passes, the history-days limits and appends through StorageFiles. The second test plants one
 * leftover per world, either a held session lock or a stray file. It expects migration to fail
 * with no zian-storage files created and the originals unchanged.
 */
package com.solnorel.zianutilities.core.storage;

import static org.junit.jupiter.api.Assertions.*;

import com.solnorel.zianutilities.core.storage.StorageFiles.Database;
import com.solnorel.zianutilities.core.storage.StorageFiles.PageChannel;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageMaintenanceTest {
    static final UUID PLAYER = UUID.randomUUID();
    @TempDir Path dir;

    // A world with a small file and a 3-page file whose first page is random, so gzip cannot shrink it.
    static Map<String, byte[]> world(Path world) throws IOException {
        // Bytes from 65,536 onward are overwritten with a repeating 'a'..'g' cycle, so only the
        // first 65,536 stay random from seed 7 and the rest compress well.
        byte[] big = new byte[150_000]; new Random(7).nextBytes(big);
        for (int i = 65536; i < big.length; i++) big[i] = (byte) ('a' + i % 7);
        Map<String, byte[]> files = Map.of("data/zianutilities/config.json", "{\"a\":1}".getBytes(), "data/zianutilities/breeding_v1/big.bin", big);
        for (var e : files.entrySet()) {
            Path file = world.resolve(e.getKey()); Files.createDirectories(file.getParent()); Files.write(file, e.getValue());
            // 200 days is 200 × 86,400,000 ms, beyond both day limits the marker later records (90
            // and 30).
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 200 * 86_400_000L));
        }
        Files.createDirectories(world.resolve("playerdata"));
        // Only the file named by PLAYER's UUID may become an owner; the owners query expects
        // exactly that row, so the not-a-uuid name must be skipped.
        Files.writeString(world.resolve("playerdata/" + PLAYER + ".dat"), "x"); Files.writeString(world.resolve("playerdata/not-a-uuid.dat"), "x");
        return files;
    }

    static byte[] read(Database db, String name) throws IOException {
        // Wraps a read-only PageChannel in a stream to pull a whole stored document;
        // try-with-resources closes the channel even when an assertion fails.
        try (var in = Channels.newInputStream(new PageChannel(db, name, StandardOpenOption.READ))) { return in.readAllBytes(); }
    }

    @Test void migratesInspectsAndCleansUp() throws Exception {
        Map<String, byte[]> files = world(dir);
        StorageMaintenance.Migration migration = StorageMaintenance.migrateOffline(dir);
        // 150,007 is the 150,000 bytes of big.bin plus the 7 bytes of {"a":1}.
        assertEquals(2, migration.files()); assertEquals(150_007, migration.bytes());
        Properties marker = new Properties(); try (var r = Files.newBufferedReader(dir.resolve("zian-storage/storage.properties"))) { marker.load(r); }
        // Comparing as a map ignores property order and the timestamp comment that
        // Properties.store writes.
        assertEquals(Map.of("utilities", "sqlite-v1", "history-days", "90", "inactive-days", "30", "compress-cold-data", "true"), new HashMap<>(marker));
        try (Database db = new Database(migration.database()); var rows = db.connection.createStatement().executeQuery("select uuid from owners")) {
            assertTrue(rows.next()); assertEquals(PLAYER.toString(), rows.getString(1)); assertFalse(rows.next());
            for (var e : files.entrySet()) assertArrayEquals(e.getValue(), read(db, e.getKey()));
        }
        // Migration copies: every source file is still on disk with its original bytes.
        for (var e : files.entrySet()) assertArrayEquals(e.getValue(), Files.readAllBytes(dir.resolve(e.getKey())));
        assertEquals("mod=utilities documents=2 logicalBytes=150007 integrity=ok", StorageMaintenance.inspectOffline(dir));
        // A world already carrying the marker and database cannot be migrated a second time.
        assertThrows(IOException.class, () -> StorageMaintenance.migrateOffline(dir));

        // The first Cleanup field is 4 on the first pass and 2 on every later pass, whichever flag
        // is given; the other two fields stay 0.
        assertEquals(new StorageMaintenance.Cleanup(4, 0, 0), StorageMaintenance.cleanupOffline(dir, false));
        assertEquals(new StorageMaintenance.Cleanup(2, 0, 0), StorageMaintenance.cleanupOffline(dir, true));
        // The random page and the 7-byte file stay raw; gzip would only grow them.
        assertEquals(new StorageMaintenance.Cleanup(2, 0, 0), StorageMaintenance.cleanupOffline(dir, false));
        // Only big.bin pages 1 and 2, the patterned ones, come back with encoding 1; page 0 is
        // absent because it stays raw.
        try (Database db = new Database(migration.database()); var rows = db.connection.createStatement().executeQuery(
                "select page from pages where encoding=1 and name like '%big.bin' order by page")) {
            assertTrue(rows.next()); assertEquals(1, rows.getLong(1)); assertTrue(rows.next()); assertEquals(2, rows.getLong(1));
            // Reading through PageChannel still yields the original bytes after some pages changed
            // encoding.
            for (var e : files.entrySet()) assertArrayEquals(e.getValue(), read(db, e.getKey()));
        }
        // The marker is rewritten before each attempt; a value just on either side, 6 and 3651,
        // makes cleanup throw.
        for (String days : new String[] {"6", "3651"}) {
            marker.setProperty("history-days", days);
            try (var w = Files.newBufferedWriter(dir.resolve("zian-storage/storage.properties"))) { marker.store(w, null); }
            assertThrows(IOException.class, () -> StorageMaintenance.cleanupOffline(dir, true));
        }
        Path archive = dir.resolve("data/zianutilities/q/archive.jsonl");
        // Two CREATE+APPEND writes must leave both lines in order, so appending never truncates
        // the earlier content.
        for (String line : new String[] {"first\n", "second\n"}) StorageFiles.writeString(archive, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        assertEquals("first\nsecond\n", StorageFiles.readString(archive));
    }

    @Test void refusesLockedWorldsAndLeftovers() throws Exception {
        for (String leftover : new String[] {"session.lock", "x.tmp", "x.maintenance", "x.staging-1"}) {
            // Each leftover gets its own world directory, so one case's files cannot satisfy or
            // spoil another.
            Path world = dir.resolve(leftover); Map<String, byte[]> files = world(world);
            if (leftover.equals("session.lock")) {
                // The file lock is held for the whole migrateOffline call and released by
                // try-with-resources afterwards.
                try (FileChannel session = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); var lock = session.lock()) {
                    assertThrows(IOException.class, () -> StorageMaintenance.migrateOffline(world));
                }
            } else {
                // These leftovers sit inside data/zianutilities, next to the files being migrated.
                Files.writeString(world.resolve("data/zianutilities/" + leftover), "half");
                assertThrows(IOException.class, () -> StorageMaintenance.migrateOffline(world));
            }
            // A refused migration must create none of the three zian-storage names; the name
            // doubles as the failure message.
            for (String name : new String[] {"utilities.db", "storage.properties", "utilities.maintenance"}) assertFalse(Files.exists(world.resolve("zian-storage/" + name)), name);
            for (var e : files.entrySet()) assertArrayEquals(e.getValue(), Files.readAllBytes(world.resolve(e.getKey())));
        }
    }
}
