/*
 * Offline maintenance for a breeding journal. Compaction rewrites it as one clock event plus one
 * event per current job, and replays the rewrite to prove that jobs, clock and receipt IDs match.
 * It then keeps a compressed archive of the original and swaps the rewrite in with an atomic move.
 * A sibling marker file created with CREATE_NEW exists for the whole run, so a second compaction
 * fails while the marker is present. The command-line entry point either prints journal statistics
 * or runs compaction and prints its result as JSON.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.core.breeding.BreedingJournal;
import com.solnorel.zianutilities.core.storage.StorageFiles;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class BreedingStorageMaintenance {
  public record Result(long beforeBytes, long afterBytes, int jobs, Path archive) {}
  enum Point { BEFORE_REPLACE, AFTER_REPLACE }
  /**
   * Called at the two points around the replace step; an IOException thrown here aborts compaction
   * at that point, and the finally cleanup still runs. The public overload passes a no-op.
   */
  @FunctionalInterface interface Fault { void at(Point point) throws IOException; }
  public static Result compact(Path source) throws IOException { return compact(source, ignored -> {}); }
  // Rewrites the journal with one event per job, verifies it, archives the original and atomically replaces it.
  static Result compact(Path source, Fault fault) throws IOException {
    if (!StorageFiles.isRegularFile(source) || StorageFiles.isSymbolicLink(source)) throw new IOException("Expected an existing regular journal");
    // The temporary and archive names share one random token, so each run gets fresh files beside
    // the journal. Making the path absolute first gives getParent a real directory even for a bare
    // file name.
    source = source.toAbsolutePath().normalize(); Path directory = source.getParent(); String token = UUID.randomUUID().toString(); Path temporary = directory.resolve("journal.compact-" + token + ".wal"); Path archive = directory.resolve("journal.archive-" + token + ".wal.gz"); Path marker = source.resolveSibling(source.getFileName() + ".maintenance"); boolean ownsMarker = false;
    long before = StorageFiles.size(source);
    try (BreedingStore original = new BreedingStore(source)) {
      if (!original.compactionCompatible()) throw new IOException("Unknown persisted fields; original journal must be preserved without compacting");
      // The marker is created only after the compatibility check, and both the marker and the
      // directory are flushed before any new file appears. A crash therefore leaves a record
      // naming the temporary and archive files. ownsMarker stops the finally block from deleting a
      // marker that another run created.
      StorageFiles.writeString(marker, "Offline compaction; archive=" + archive.getFileName() + "; temporary=" + temporary.getFileName(), StandardOpenOption.CREATE_NEW); ownsMarker = true; try (FileChannel markerChannel = StorageFiles.channel(marker, StandardOpenOption.WRITE)) { markerChannel.force(true); } forceDirectory(directory);
      int count = original.jobs.size(); long observed = original.clock, sequence = 0L; Gson gson = new Gson();
      try (BreedingJournal output = BreedingJournal.open(temporary, ignored -> {})) {
        // This first event carries only the clock, because replay keeps the largest observedAt and
        // so keeps the clock even with zero jobs. Sequences start at 1 and rise by one per event,
        // as replay requires; for example, three jobs give sequences 1 to 4.
        JsonObject clock = new JsonObject(); clock.addProperty("schema", 1); clock.addProperty("sequence", ++sequence); clock.addProperty("observedAt", observed); output.append(gson.toJson(clock));
        for (BreedingJob job : original.jobs.values()) { JsonObject event = new JsonObject(); event.addProperty("schema", 1); event.addProperty("sequence", ++sequence); event.addProperty("observedAt", observed); event.add("job", gson.toJsonTree(job)); output.append(gson.toJson(event)); }
      }
      // Map equality goes through each store's lookup, so non-pending jobs are read back from
      // their frames on both sides.
      try (BreedingStore verified = new BreedingStore(temporary)) { if (!original.jobs.equals(verified.jobs) || original.clock != verified.clock || !original.purchaseIndex().equals(verified.purchaseIndex())) throw new IOException("Compaction does not preserve original jobs, clock or receipt IDs"); }
      // The original is archived and the directory flushed before the move, and the original store
      // is closed before the temporary file replaces it. After a successful move the temporary
      // path is gone, so the finally delete has nothing to remove.
      long after = StorageFiles.size(temporary); original.archiveCompressed(archive); forceDirectory(directory); fault.at(Point.BEFORE_REPLACE); original.close(); StorageFiles.move(temporary, source, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); forceDirectory(directory); fault.at(Point.AFTER_REPLACE);
      return new Result(before, after, count, archive);
    } finally { StorageFiles.deleteIfExists(temporary); if (ownsMarker) { StorageFiles.deleteIfExists(marker); forceDirectory(directory); } }
  }
  // Directory fsync is not supported on Windows.
  private static void forceDirectory(Path path) throws IOException {
    // On other systems the directory is opened read-only and forced, so created, renamed and
    // deleted entries are durable.
    if (!System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows")) { try (FileChannel directory = StorageFiles.channel(path, StandardOpenOption.READ)) { directory.force(true); } }
  }
  public static void main(String[] args) throws Exception {
    if (args.length != 2 || !Set.of("inspect", "compact-offline").contains(args[0])) throw new IllegalArgumentException("Usage: inspect|compact-offline <existing journal.wal>; stop server and disable restart before compacting");
    Path path = Path.of(args[1]); if (!StorageFiles.isRegularFile(path)) throw new IOException("Journal does not exist");
    if (args[0].equals("compact-offline")) { Result result = compact(path); JsonObject json = new JsonObject(); json.addProperty("beforeBytes", result.beforeBytes()); json.addProperty("afterBytes", result.afterBytes()); json.addProperty("jobs", result.jobs()); json.addProperty("archive", result.archive().toString()); System.out.println(json); return; }
    // pending counts jobs whose occupiesSlot holds; receiptIds counts the distinct purchase IDs
    // replayed.
    try (BreedingStore store = new BreedingStore(path)) { System.out.println("bytes=" + StorageFiles.size(path) + " jobs=" + store.jobs.size() + " pending=" + store.jobs.values().stream().filter(BreedingJob::occupiesSlot).count() + " receiptIds=" + store.purchaseIndex().size()); }
  }
}
