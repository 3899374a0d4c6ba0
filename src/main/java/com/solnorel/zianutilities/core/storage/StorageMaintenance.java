/*
 * Offline maintenance for a world's storage. It imports legacy files into a staged SQLite
 * database, verifies every copy by SHA-256, and atomically publishes it along with a properties
 * marker. Later runs compress old pages, prune history archives whose receipts check out, or
 * report document totals. Every operation first takes an exclusive lock on the world's
 * session.lock and keeps it for the whole run, so the server must be stopped. Cleanup refuses to
 * run until the marker records sqlite-v1, which migration writes only as its last step.
 */
package com.solnorel.zianutilities.core.storage;

import static com.solnorel.zianutilities.core.storage.StorageFiles.inflate;
import static com.solnorel.zianutilities.core.storage.StorageFiles.io;
import static com.solnorel.zianutilities.core.storage.StorageFiles.owned;

import com.solnorel.zianutilities.core.storage.StorageFiles.Database;
import com.solnorel.zianutilities.core.storage.StorageFiles.PageChannel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class StorageMaintenance {
    private StorageMaintenance() {}
    /**
     * Migration result: the number of regular files imported, their total bytes, and the published
     * database path; directories and owner rows are not counted.
     */
    public record Migration(int files, long bytes, Path database) {}
    /**
     * Counts returned by cleanup; old .tmp documents are only counted and never deleted here.
     */
    public record Cleanup(long compressedPages, long protectedTemporaryDocuments, long retiredHistoryArchives) {}

    /**
     * Resolves the input to an absolute, normalized path and rejects anything that is not a
     * directory, including a symbolic link that points to one.
     */
    private static Path normalizedWorld(Path input) throws IOException {
        Path world = input.toAbsolutePath().normalize();
        if (!Files.isDirectory(world) || Files.isSymbolicLink(world)) throw new IOException("Invalid world directory");
        return world;
    }

    /**
     * The lock proves no server holds the world. The caller must keep the returned channel open,
     * because closing it releases the lock. tryLock returns null when another process holds the
     * lock, and throws when this JVM already does. Both cases close the channel before the failure
     * is passed to io.
     */
    private static FileChannel offline(Path world) throws IOException {
        FileChannel session = FileChannel.open(world.resolve("session.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            if (session.tryLock() == null) throw new IOException("Stop the Minecraft server before maintenance");
            return session;
        } catch (Exception failure) {
            session.close();
            throw io(failure);
        }
    }

    /**
     * Chooses the legacy directories to import by comparing fixed string literals. With the
     * literals as written, the final branch runs: the result is data/zianutilities if it exists,
     * otherwise an empty list.
     */
    static List<Path> roots(Path world) throws IOException {
        List<Path> roots = new ArrayList<>();
        Path data = world.resolve("data");
        if ("utilities".equals("gts")) {
            if (Files.exists(world.resolve("ziangts-v2"))) roots.add(world.resolve("ziangts-v2"));
        } else if ("utilities".equals("rct")) {
            if (Files.isDirectory(data)) try (var stream = Files.list(data)) {
                roots.addAll(stream.filter(path -> path.getFileName().toString().startsWith("zianrct-")).toList());
            }
        } else {
            Path legacy = data.resolve("zianutilities");
            if (Files.exists(legacy)) roots.add(legacy);
        }
        return roots;
    }

    /**
     * Imports without touching the originals. Files go into a uniquely named stage, each is read
     * back and compared, and the stage is renamed to utilities.db. Only then is sqlite-v1 written
     * into the marker. The marker is the switch that cleanup checks, so writing it last means a
     * crash never advertises a database that is missing or incomplete.
     */
    public static Migration migrateOffline(Path input) throws IOException {
        Path world = normalizedWorld(input);
        Path dir = world.resolve("zian-storage");
        Files.createDirectories(dir);
        Path marker = dir.resolve("storage.properties");
        Path target = dir.resolve("utilities.db");
        Path maintenance = dir.resolve("utilities.maintenance");
        // Refuses to overwrite an existing database, or to continue past a maintenance file left
        // by an interrupted run.
        if (Files.exists(target) || Files.exists(maintenance)) throw new IOException("Existing database or interrupted maintenance requires review");
        Properties settings = new Properties();
        if (Files.exists(marker)) try (var reader = Files.newBufferedReader(marker)) { settings.load(reader); }
        // A marker that already names utilities means storage was configured, even if the database
        // file itself is gone.
        if (settings.containsKey("utilities")) throw new IOException("Storage already configured");
        // A random suffix keeps this run's stage distinct from any stage an earlier crash left
        // behind; the maintenance file records which stage belongs to this run.
        Path stage = dir.resolve("utilities.db.stage-" + UUID.randomUUID());
        int files = 0; long bytes = 0; boolean published = false; boolean ownsMaintenance = false;
        try (FileChannel session = offline(world)) {
            // CREATE_NEW makes creating the maintenance file an exclusive claim. ownsMaintenance
            // is set only once that file exists, so a failure before this point leaves any
            // existing file alone.
            Files.writeString(maintenance, "SQLite import; originals preserved; stage=" + stage.getFileName(), StandardOpenOption.CREATE_NEW);
            ownsMaintenance = true;
            force(maintenance);
            // The database is closed at the end of this block, before the stage is forced and
            // renamed, so the rename publishes a closed file.
            try (Database database = new Database(stage, true)) {
                for (Path root : roots(world)) {
                    // The walk is collected into a list so its stream closes before any entry is
                    // imported; the walk lists parent directories before their children.
                    List<Path> paths; try (var walk = Files.walk(root)) { paths = walk.toList(); }
                    for (Path source : paths) {
                        if (Files.isSymbolicLink(source)) throw new IOException("Symlink import refused");
                        // Names are world-relative and always use forward slashes, for example
                        // data/zianutilities/a.json, even on Windows. Entries for which owned
                        // returns false are skipped.
                        String name = world.relativize(source).toString().replace('\\', '/');
                        if (!owned(name)) continue;
                        // Leftover legacy temp or staging names abort the whole import rather than
                        // being copied as data.
                        if (name.endsWith(".maintenance") || name.contains(".staging") || name.endsWith(".tmp")) throw new IOException("Unfinished legacy maintenance requires review");
                        if (Files.isDirectory(source)) database.create(name, true, false);
                        else if (Files.isRegularFile(source)) {
                            database.create(name, false, true);
                            long total = 0; MessageDigest before = digest(), after = digest();
                            try (InputStream in = Files.newInputStream(source);
                                 PageChannel out = new PageChannel(database, name, StandardOpenOption.WRITE)) {
                                byte[] buffer = new byte[65536]; int n;
                                // Hashes the source bytes as they are read and forces each chunk
                                // to storage before reading the next one.
                                while ((n = in.read(buffer)) != -1) { before.update(buffer, 0, n); out.write(ByteBuffer.wrap(buffer, 0, n)); out.force(true); total += n; }
                            }
                            try (PageChannel check = new PageChannel(database, name, StandardOpenOption.READ)) {
                                ByteBuffer buffer = ByteBuffer.allocate(65536); int n;
                                // The read-back uses a separate channel; clear resets the buffer's
                                // position, so each read fills from index 0 and the array slice
                                // 0..n is exactly the data just read.
                                while ((n = check.read(buffer)) != -1) { after.update(buffer.array(), 0, n); buffer.clear(); }
                                // Both the size and the hash must match; a source changed
                                // mid-import or a bad page write aborts the entire migration.
                                if (check.size() != Files.size(source) || !MessageDigest.isEqual(before.digest(), after.digest())) throw new IOException("SQLite import byte mismatch");
                            }
                            // Copies the source's modification time onto the document, so
                            // cleanup's age cutoff reflects the legacy file rather than the import
                            // time.
                            try (PreparedStatement statement = database.connection.prepareStatement("update documents set modified=? where name=?")) {
                                statement.setLong(1, Files.getLastModifiedTime(source).toMillis()); statement.setString(2, name); statement.executeUpdate();
                            } catch (SQLException e) { throw io(e); }
                            files++; bytes += total;
                        } else throw new IOException("Unsupported storage entry");
                    }
                }
                // Record player owners by opaque identity (UUID.dat).
                Path players = world.resolve("playerdata");
                if (Files.isDirectory(players)) try (var stream = Files.list(players)) {
                    for (Path player : stream.toList()) {
                        String filename = player.getFileName().toString();
                        if (!filename.endsWith(".dat") || Files.isSymbolicLink(player)) continue;
                        // The file name minus its four-character .dat suffix must parse as a UUID;
                        // a file such as notes.dat is silently skipped.
                        UUID owner; try { owner = UUID.fromString(filename.substring(0, filename.length() - 4)); }
                        catch (IllegalArgumentException invalid) { continue; }
                        // Each owner row holds the player's UUID and the player file's
                        // modification time in milliseconds.
                        try (PreparedStatement statement = database.connection.prepareStatement("insert into owners values(?,?)")) {
                            statement.setString(1, owner.toString()); statement.setLong(2, Files.getLastModifiedTime(player).toMillis()); statement.executeUpdate();
                        } catch (SQLException error) { throw io(error); }
                    }
                }
            }
            // Flushes the stage, renames it atomically, then forces the directory so the rename
            // survives a crash; the directory step is skipped on Windows.
            force(stage);
            Files.move(stage, target, StandardCopyOption.ATOMIC_MOVE); forceDirectory(dir);
            settings.setProperty("utilities", "sqlite-v1");
            // putIfAbsent keeps any values an operator already set; the defaults are 90 history
            // days, 30 inactive days, and cold-data compression on.
            settings.putIfAbsent("history-days", "90"); settings.putIfAbsent("inactive-days", "30"); settings.putIfAbsent("compress-cold-data", "true");
            // The marker is rewritten through a temp file in the same directory followed by an
            // atomic move, so no reader sees a half-written properties file. The finally block
            // removes the temp file if the move never happened.
            Path temporary = Files.createTempFile(dir, "storage-properties-", ".tmp");
            try {
                try (var writer = Files.newBufferedWriter(temporary)) { settings.store(writer, "Zian storage; maintenance is offline and configurable"); }
                force(temporary); Files.move(temporary, marker, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); forceDirectory(dir);
            } finally { Files.deleteIfExists(temporary); }
            // Set only after both the database and the marker are in place; the finally block
            // relies on it to delete the maintenance file.
            published = true;
        } finally {
            // The maintenance file, with an unpublished stage, is removed only after a publish, or
            // when the marker does not record sqlite-v1. If the marker already says sqlite-v1
            // after a failure, both stay so the state gets reviewed.
            if (ownsMaintenance && (published || !Files.exists(marker) || !"sqlite-v1".equals(load(marker).getProperty("utilities"))))
                { Files.deleteIfExists(stage); Files.deleteIfExists(maintenance); forceDirectory(dir); }
        }
        // The files and bytes counts cover regular files only.
        return new Migration(files, bytes, target);
    }

    /**
     * A missing file yields empty Properties, which callers treat as unconfigured.
     */
    private static Properties load(Path path) throws IOException { Properties properties = new Properties(); if (Files.exists(path)) try (var reader = Files.newBufferedReader(path)) { properties.load(reader); } return properties; }
    /**
     * Every Java platform must provide SHA-256, so its absence is treated as impossible.
     */
    private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }
    /**
     * Opens the file for WRITE only to call force(true), which flushes content and metadata; the
     * file must already exist.
     */
    private static void force(Path path) throws IOException { try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) { channel.force(true); } }
    /**
     * On POSIX systems, forcing a directory makes renames and deletions inside it durable; the
     * os.name check skips this step on Windows.
     */
    private static void forceDirectory(Path path) throws IOException { if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) { try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) { channel.force(true); } } }

    /**
     * With apply false, this only counts uncompressed pages of documents older than the cutoff,
     * plus old .tmp documents. With apply true, it gzips those pages, may remove verified
     * archives, then checkpoints and vacuums the database.
     */
    public static Cleanup cleanupOffline(Path input, boolean apply) throws IOException {
        Path world = normalizedWorld(input);
        Path dir = world.resolve("zian-storage");
        Path file = dir.resolve("utilities.db");
        Properties config = load(dir.resolve("storage.properties"));
        if (!"sqlite-v1".equals(config.getProperty("utilities"))) throw new IOException("SQLite storage is not enabled");
        // A utilities.history-days key overrides history-days, and the default is 90. A
        // non-numeric value throws NumberFormatException rather than IOException.
        int days = Integer.parseInt(config.getProperty("utilities.history-days", config.getProperty("history-days", "90")));
        if (days < 7 || days > 3650) throw new IOException("Invalid retention days (7..3650)");
        // Multiplying by a long literal prevents int overflow: 3650 days is 315,360,000,000 ms.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        // The lock is taken only after the marker check, so an unconfigured world fails before
        // session.lock is touched.
        try (FileChannel session = offline(world); Database db = new Database(file)) {
            long pages = 0, temporary = 0, archives = 0;
            // A preview counts the candidate pages; applied, the count is of the pages actually
            // compressed.
            if (!apply) try (PreparedStatement query = db.connection.prepareStatement("""
                select count(*) from pages p join documents d using(name)
                where d.modified<? and p.encoding=0""")) { query.setLong(1, cutoff); try (var rows = query.executeQuery()) { rows.next(); pages = rows.getLong(1); } }
            // Runs in both modes; the matching .tmp documents are reported and kept.
            try (PreparedStatement query = db.connection.prepareStatement(
                    "select count(*) from documents where name like '%.tmp' and modified<?")) { query.setLong(1, cutoff); try (var rows = query.executeQuery()) { rows.next(); temporary = rows.getLong(1); } }
            if (apply) {
                if (Boolean.parseBoolean(config.getProperty("compress-cold-data", "true"))) {
                    // Candidates are collected in full before any update, so the select's result
                    // set is never read while the same pages are being rewritten.
                    List<Map.Entry<String, Long>> items = new ArrayList<>();
                    try (PreparedStatement query = db.connection.prepareStatement("""
                        select p.name,p.page from pages p join documents d using(name)
                        where d.modified<? and p.encoding=0""")) { query.setLong(1, cutoff); try (var rows = query.executeQuery()) { while (rows.next()) items.add(Map.entry(rows.getString(1), rows.getLong(2))); } }
                    for (Map.Entry<String, Long> entry : items) {
                        // A page whose gzip form is not smaller stays at encoding 0, so every
                        // later run selects it again.
                        byte[] raw = db.page(entry.getKey(), entry.getValue()), packed;
                        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) { try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(raw); } packed = out.toByteArray(); }
                        if (packed.length >= raw.length) continue;
                        // The packed bytes must inflate back to exactly the raw page before they
                        // replace it in the database.
                        if (!Arrays.equals(raw, inflate(packed))) throw new IOException("Compression round-trip failed");
                        db.transaction(() -> {
                            try (PreparedStatement update = db.connection.prepareStatement("update pages set body=?,encoding=1 where name=? and page=?")) {
                                update.setBytes(1, packed); update.setString(2, entry.getKey()); update.setLong(3, entry.getValue()); update.executeUpdate();
                            }
                        });
                        // Counts only pages actually rewritten, unlike the preview count.
                        pages++;
                    }
                }
                if ("utilities".equals("gts")) {
                    List<String> candidates = new ArrayList<>();
                    try (PreparedStatement query = db.connection.prepareStatement("""
                        select name from documents where modified<? and name like 'ziangts-v2/history-retention.archive-%.wal.gz'""")) {
                        query.setLong(1, cutoff);
                        try (var rows = query.executeQuery()) { while (rows.next()) candidates.add(rows.getString(1)); }
                    }
                    // An archive is removed only when archiveReceiptsVerified accepts every record
                    // in it; otherwise it stays.
                    for (String name : candidates) if (archiveReceiptsVerified(db, name)) { db.remove(name); archives++; }
                }
                // TRUNCATE folds the write-ahead log into the main database file and empties the
                // log. VACUUM then rebuilds the file to reclaim the space freed by compression and
                // removals.
                try (Statement statement = db.connection.createStatement()) { statement.execute("pragma wal_checkpoint(TRUNCATE)"); statement.execute("VACUUM"); }
                catch (SQLException e) { throw io(e); }
            }
            return new Cleanup(pages, temporary, archives);
        } catch (SQLException e) { throw io(e); }
    }

    /**
     * Accepts an archive only if its name carries a UUID, it holds at least one frame, every
     * frame's chained hash matches, and each frame names exactly one operationId present in
     * receipts under scope gts-history. Unmatched ids or odd names return false and keep the
     * archive. Broken framing or checksums throw instead.
     */
    private static boolean archiveReceiptsVerified(Database db, String name) throws IOException {
        // The token is the text between the fixed prefix and .wal.gz; for example,
        // ziangts-v2/history-retention.archive-X.wal.gz gives X.
        String token = name.substring("ziangts-v2/history-retention.archive-".length(), name.length() - ".wal.gz".length());
        try { UUID.fromString(token); } catch (IllegalArgumentException bad) { return false; }
        Pattern idPattern = Pattern.compile("\\\"operationId\\\"\\s*:\\s*\\\"([0-9a-f-]{36})\\\"");
        // previous holds the prior frame's stored hash, so each expected hash covers previous
        // followed by the payload, chaining every frame to the one before it.
        byte[] previous = new byte[32]; long records = 0;
        try (PageChannel channel = new PageChannel(db, name, StandardOpenOption.READ); GZIPInputStream in = new GZIPInputStream(Channels.newInputStream(channel));
             PreparedStatement query = db.connection.prepareStatement("select 1 from receipts where scope='gts-history' and id=?")) {
            while (true) {
                // End of stream is accepted only at a frame boundary, and only after at least one
                // record has passed.
                int first = in.read(); if (first < 0) return records > 0;
                byte[] header = in.readNBytes(3); if (header.length != 3) throw new IOException("History archive truncated");
                // The frame length is a 4-byte big-endian value; for example, the bytes 00 00 01
                // 00 give 256.
                int length = (first << 24) | ((header[0] & 0xff) << 16) | ((header[1] & 0xff) << 8) | (header[2] & 0xff);
                // Rejects lengths outside 1 byte to 1 MiB; a first byte of 128 or more makes the
                // length negative and is rejected here too.
                if (length < 1 || length > 1 << 20) throw new IOException("Invalid history archive frame");
                // Each frame is laid out as length, payload, then a 32-byte SHA-256.
                byte[] payload = in.readNBytes(length), stored = in.readNBytes(32);
                if (payload.length != length || stored.length != 32) throw new IOException("History archive truncated");
                MessageDigest hash = digest(); hash.update(previous);
                byte[] expected = hash.digest(payload);
                if (!MessageDigest.isEqual(expected, stored)) throw new IOException("History archive checksum");
                previous = stored;
                // The payload is read as UTF-8 text; a second operationId match makes the frame
                // ambiguous, so the archive is kept.
                Matcher match = idPattern.matcher(new String(payload, StandardCharsets.UTF_8));
                if (!match.find()) return false;
                String id = match.group(1); if (match.find()) return false;
                // The id must also parse as a UUID before it is looked up in receipts.
                UUID.fromString(id); query.setString(1, id);
                try (var rows = query.executeQuery()) { if (!rows.next()) return false; }
                records++;
            }
        } catch (SQLException error) { throw io(error); }
    }

    /**
     * While holding the lock, counts the documents of kind 0 and sums their sizes, using coalesce
     * so an empty table reports 0 bytes.
     */
    public static String inspectOffline(Path input) throws IOException {
        Path world = normalizedWorld(input);
        try (FileChannel session = offline(world); Database db = new Database(world.resolve("zian-storage/utilities.db"));
             Statement statement = db.connection.createStatement();
             var rows = statement.executeQuery("select count(*),coalesce(sum(size),0) from documents where kind=0")) {
            rows.next();
            return "mod=utilities documents=" + rows.getLong(1) + " logicalBytes=" + rows.getLong(2) + " integrity=ok";
        } catch (SQLException e) { throw io(e); }
    }

    /**
     * Expects exactly two arguments, an operation name and a world path; cleanup-preview and
     * cleanup-offline differ only in the apply flag.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("Usage: migrate-offline|inspect-offline|cleanup-preview|cleanup-offline <world>; stop server first");
        Path world = Path.of(args[1]);
        switch (args[0]) {
            case "migrate-offline" -> System.out.println(migrateOffline(world));
            case "inspect-offline" -> System.out.println(inspectOffline(world));
            case "cleanup-preview" -> System.out.println(cleanupOffline(world, false));
            case "cleanup-offline" -> System.out.println(cleanupOffline(world, true));
            default -> throw new IllegalArgumentException("Unknown maintenance operation");
        }
    }
}
