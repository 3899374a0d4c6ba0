/*
 * Rebuilds breeding-job state by replaying an indexed journal, then appends one event per change.
 * In memory it keeps full copies only of slot-occupying jobs, plus each job's owner, status and
 * frame, so other jobs are re-read from disk on demand. Replay and put both feed index, which
 * keeps the owner, parent-lease, purchase-ID and ticking indexes in step with each job's latest
 * version. Every event carries schema 1, a sequence one above the last, and an observedAt that
 * never moves the clock backward.
 */
package com.solnorel.zianutilities.neoforge.breeding;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solnorel.zianutilities.core.breeding.BreedingJob;
import com.solnorel.zianutilities.core.breeding.BreedingJournal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.RecordComponent;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class BreedingStore implements AutoCloseable {
  private record Reference(UUID owner, BreedingJob.Status status, BreedingJournal.Frame frame) {}
  /**
   * references holds every job id in first-seen order; re-putting an existing id keeps its
   * position. pending holds full copies only of jobs whose occupiesSlot is true.
   */
  private final LinkedHashMap<UUID, Reference> references = new LinkedHashMap<>(); private final LinkedHashMap<UUID, BreedingJob> pending = new LinkedHashMap<>();
  // Read-only view of all jobs; jobs that are not pending are read back from their journal frame on access.
  final Map<UUID, BreedingJob> jobs = new AbstractMap<>() {
    // Reads and entry iteration go through lookup. keySet is unmodifiable and no mutator is
    // overridden, so the view rejects changes.
    @Override public BreedingJob get(Object id) { return lookup(id); } @Override public int size() { return references.size(); } @Override public boolean containsKey(Object id) { return references.containsKey(id); } @Override public Set<UUID> keySet() { return Collections.unmodifiableSet(references.keySet()); }
    @Override public Set<Entry<UUID, BreedingJob>> entrySet() {
      return new AbstractSet<>() { @Override public int size() { return references.size(); } @Override public Iterator<Entry<UUID, BreedingJob>> iterator() { Iterator<UUID> ids = references.keySet().iterator(); return new Iterator<>() { @Override public boolean hasNext() { return ids.hasNext(); } @Override public Entry<UUID, BreedingJob> next() { UUID id = ids.next(); return new SimpleImmutableEntry<>(id, lookup(id)); } }; } };
    }
  };
  /**
   * parents maps each parent to the ids of slot-occupying jobs using it, and empty sets are
   * removed so that containsKey means busy. purchaseIds only grows. ticking holds the ids whose
   * latest status is ACTIVE or DELIVERING.
   */
  private final Map<UUID, LinkedHashSet<UUID>> owners = new HashMap<>(); private final Map<UUID, Set<UUID>> parents = new HashMap<>(); private final Set<UUID> purchaseIds = new HashSet<>(); private final LinkedHashSet<UUID> ticking = new LinkedHashSet<>(); private boolean compactionCompatible = true;
  private final Gson gson = new Gson(); private final BreedingJournal journal; long clock, sequence;
  BreedingStore(Path path) throws IOException {
    // Opening replays every frame through replay, so the indexes, clock and sequence are built
    // before the constructor returns.
    journal = BreedingJournal.openIndexed(path, this::replay, ignored -> {});
  }
  private void replay(BreedingJournal.Frame frame, String text) {
    // The sequence must continue exactly: after frames 1, 2 and 3 the counter is 3, so the next
    // frame must carry 4. A gap, repeat or reordering stops the load.
    JsonObject e = JsonParser.parseString(text).getAsJsonObject(); if (e.get("schema").getAsInt() != 1 || e.get("sequence").getAsLong() != sequence + 1L) throw new IllegalArgumentException("Journal sequence"); sequence++; clock = Math.max(clock, e.get("observedAt").getAsLong());
    // Gson ignores JSON keys that have no matching field, so an unknown key in the job, its child
    // or any purchase would be lost on a rewrite; such keys clear the flag.
    if (e.has("job")) { BreedingJob j = gson.fromJson(e.get("job"), BreedingJob.class); JsonObject jobJson = e.getAsJsonObject("job"); compactionCompatible &= knownFields(jobJson, BreedingJob.class) && knownFields(jobJson.getAsJsonObject("child"), BreedingJob.Child.class); for (JsonElement purchase : jobJson.getAsJsonArray("purchases")) compactionCompatible &= knownFields(purchase.getAsJsonObject(), BreedingJob.Purchase.class); index(j, frame); }
    compactionCompatible &= Set.of("schema", "sequence", "observedAt", "job").containsAll(e.keySet());
  }
  // True when every JSON key matches a record component of the type.
  private static boolean knownFields(JsonObject value, Class<?> type) { HashSet<String> names = new HashSet<>(); for (RecordComponent field : type.getRecordComponents()) names.add(field.getName()); return names.containsAll(value.keySet()); }
  boolean compactionCompatible() { return compactionCompatible; }
  /**
   * The clock is monotonic: with a clock of 5000 and a system time of 4990, this returns 5000.
   */
  long now() { return clock = Math.max(clock, System.currentTimeMillis()); }
  /**
   * A job equal to its current version is skipped without writing. Otherwise the event is appended
   * before the sequence and indexes change, so a failed append leaves memory untouched.
   */
  void put(BreedingJob job) throws IOException { if (journal.locked()) throw new IOException("Breeding journal locked"); if (job.equals(jobs.get(job.id()))) return; JsonObject e = event(); e.add("job", gson.toJsonTree(job)); BreedingJournal.Frame frame = journal.appendIndexed(gson.toJson(e)); sequence++; index(job, frame); }
  private void index(BreedingJob job, BreedingJournal.Frame frame) {
    // Moves the id out of the previous owner's list when the owner changed, using the reference
    // just replaced.
    BreedingJob old = pending.remove(job.id()); Reference oldReference = references.put(job.id(), new Reference(job.owner(), job.status(), frame)); if (oldReference != null && !oldReference.owner().equals(job.owner())) owners.get(oldReference.owner()).remove(job.id());
    // Parent leases from the previous version are released only if that version was pending,
    // because only pending jobs take leases. A parent whose last lease goes is dropped.
    if (old != null) { LinkedHashSet<UUID> owner = owners.get(old.owner()); if (!old.owner().equals(job.owner())) owner.remove(old.id()); if (old.occupiesSlot()) for (UUID parent : List.of(old.first(), old.second())) { Set<UUID> leases = parents.get(parent); leases.remove(old.id()); if (leases.isEmpty()) parents.remove(parent); } }
    // Purchase IDs from every version are added and never removed.
    owners.computeIfAbsent(job.owner(), ignored -> new LinkedHashSet<>()).add(job.id()); if (job.occupiesSlot()) for (UUID parent : List.of(job.first(), job.second())) parents.computeIfAbsent(parent, ignored -> new HashSet<>()).add(job.id()); if (job.occupiesSlot()) pending.put(job.id(), job); for (BreedingJob.Purchase purchase : job.purchases()) purchaseIds.add(purchase.id()); if (job.status() == BreedingJob.Status.ACTIVE || job.status() == BreedingJob.Status.DELIVERING) ticking.add(job.id()); else ticking.remove(job.id());
  }
  private BreedingJob lookup(Object id) {
    // Pending jobs come from memory; any other job is re-parsed from its frame, so each call reads
    // the journal and an I/O failure surfaces unchecked.
    BreedingJob active = pending.get(id); if (active != null) return active; Reference ref = references.get(id); if (ref == null) return null;
    try { return gson.fromJson(JsonParser.parseString(journal.readFrame(ref.frame())).getAsJsonObject().get("job"), BreedingJob.class); } catch (IOException failure) { throw new UncheckedIOException(failure); }
  }
  List<BreedingJob> pending() { return List.copyOf(pending.values()); }
  List<BreedingJob> pendingMine(UUID owner) { LinkedHashSet<UUID> ids = owners.get(owner); if (ids == null) return List.of(); return ids.stream().filter(pending::containsKey).map(pending::get).toList(); }
  /**
   * Re-indexes an UNCERTAIN job against its existing frame without writing. If the job does not
   * occupy a slot, later lookups return the stored frame's version rather than this object.
   */
  void rememberUncertain(BreedingJob job) { if (job.status() == BreedingJob.Status.UNCERTAIN && references.containsKey(job.id())) { index(job, references.get(job.id()).frame()); return; } throw new IllegalArgumentException("Existing uncertain job required"); }
  List<BreedingJob> mine(UUID owner) { return owners.getOrDefault(owner, new LinkedHashSet<>()).stream().map(jobs::get).toList(); }
  List<BreedingJob> ticking() { return ticking.stream().map(jobs::get).toList(); }
  boolean parentBusy(UUID parent) { return parents.containsKey(parent); }
  /**
   * hasPending tests parent leases, which exist exactly when some job occupies a slot.
   */
  boolean hasPending() { return !parents.isEmpty(); } Set<UUID> purchaseIndex() { return Set.copyOf(purchaseIds); }
  void archive(Path target) throws IOException { journal.archive(target); } void archiveCompressed(Path target) throws IOException { journal.archiveCompressed(target); }
  /**
   * Appends an event with no job, which records the current clock and advances the sequence
   * without touching any index.
   */
  void checkpoint() throws IOException { journal.append(gson.toJson(event())); sequence++; }
  private JsonObject event() { JsonObject e = new JsonObject(); e.addProperty("schema", 1); e.addProperty("sequence", sequence + 1L); e.addProperty("observedAt", now()); return e; }
  boolean locked() { return journal.locked(); }
  boolean purchaseExists(UUID nonce) { return purchaseIds.contains(nonce); }
  @Override public void close() throws IOException { journal.close(); }
}
