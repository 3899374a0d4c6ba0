/*
 * Keeps an append-only log of checksummed text frames, stored as a plain file or, through
 * StorageFiles, as a utilities.db document. openIndexed checks every frame in order, trims a torn
 * tail and leaves end just past the last good frame. appendIndexed then writes each new frame at
 * end and returns its Frame, which readFrame can use later to read and check that frame again. A
 * failed append locks the journal for the life of the object, and the archive methods copy only
 * the bytes below end.
 */
package com.solnorel.zianutilities.core.breeding;

import com.solnorel.zianutilities.core.storage.StorageFiles;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Append-only journal of text frames: a 4-byte length, the CRC32 of the payload, then the UTF-8
 * payload. Opened through StorageFiles, so it follows the world into utilities.db.
 */
public final class BreedingJournal implements AutoCloseable {
    /**
     * offset is where the 8-byte header starts and length counts payload bytes only, so the next
     * frame begins at offset + 8 + length.
     */
    public record Frame(long offset, int length) {}
    /**
     * end is the byte just past the last frame that was checked or written; appends go there, not
     * to the channel size. Nothing here resets locked.
     */
    private final FileChannel channel; private long end; private boolean locked;
    private BreedingJournal(FileChannel channel) { this.channel = channel; }

    public static BreedingJournal open(Path path, LongConsumer dropped) throws IOException { return openIndexed(path, (frame, text) -> {}, dropped); }

    /**
     * Replays every frame in order. A torn or corrupt last frame is truncated away and its byte
     * count handed to dropped; a corrupt frame with data after it fails the open.
     */
    public static BreedingJournal openIndexed(Path path, BiConsumer<Frame, String> replay, LongConsumer dropped) throws IOException {
        StorageFiles.createDirectories(path.toAbsolutePath().getParent());
        BreedingJournal journal = new BreedingJournal(StorageFiles.channel(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE));
        try {
            long size = journal.channel.size();
            while (journal.end < size) {
                // With fewer than 8 bytes left there is no whole header, shown as -1. The length
                // is read unsigned, so a header with its top bit set gives a large value that runs
                // past the file instead of a negative one.
                long at = journal.end, length = size - at < 8 ? -1 : journal.bytes(at, 4).getInt() & 0xffffffffL;
                // A frame that ends exactly at the file end also counts as last.
                boolean last = length < 0 || at + 8 + length >= size;
                Frame frame = new Frame(at, (int) Math.min(length, Integer.MAX_VALUE));
                // Example: size 20, with a frame at 0 that claims 15 bytes, needs 23 bytes, so
                // text is null; since it is last, all 20 bytes are cut and reported.
                String text = length <= 0 || at + 8 + length > size ? null : journal.text(frame);
                if (text == null && !last) throw new IOException("Corrupt breeding journal frame at " + at);
                // The trim is forced before it is reported, so a later open does not see the
                // dropped bytes again.
                if (text == null) { journal.channel.truncate(at); journal.channel.force(true); dropped.accept(size - at); break; }
                replay.accept(frame, text);
                journal.end = at + 8 + length;
            }
            return journal;
        } catch (Throwable failure) { journal.channel.close(); throw failure; }
    }

    /**
     * Reads are positional, so the channel position is never used or moved.
     */
    private ByteBuffer bytes(long at, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) if (channel.read(buffer, at + buffer.position()) < 0) throw new EOFException("Breeding journal ends early");
        return buffer.flip();
    }

    // The frame's text, or null when its length or checksum does not match.
    private String text(Frame frame) throws IOException {
        ByteBuffer data = bytes(frame.offset(), 8 + frame.length());
        int length = data.getInt(), sum = data.getInt();
        // The checksum reads a duplicate, which leaves data at the payload start for decode.
        CRC32 crc = new CRC32(); crc.update(data.duplicate());
        // The header length is compared too, so a Frame that does not match the bytes at its
        // offset is refused.
        return length == frame.length() && (int) crc.getValue() == sum ? StandardCharsets.UTF_8.decode(data).toString() : null;
    }

    public String readFrame(Frame frame) throws IOException {
        String text = text(frame);
        if (text == null) throw new IOException("Corrupt breeding journal frame at " + frame.offset());
        return text;
    }

    public void append(String text) throws IOException { appendIndexed(text); }

    /** Writes and forces one frame; a failure leaves its outcome unknown, so the journal locks. */
    public Frame appendIndexed(String text) throws IOException {
        if (locked) throw new IOException("Breeding journal locked after an uncertain write");
        byte[] payload = text.getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32(); crc.update(payload);
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).putInt(payload.length).putInt((int) crc.getValue()).put(payload).flip();
        try {
            while (frame.hasRemaining()) channel.write(frame, end + frame.position());
            // force(false) flushes data only. If the write or force fails, end stays put, but part
            // of the frame may already be on disk, so every later append is refused.
            channel.force(false);
        } catch (IOException | RuntimeException failure) { locked = true; throw failure; }
        Frame written = new Frame(end, payload.length);
        // Example: appending "abc" to an empty journal returns Frame(0, 3) and moves end to 11.
        end += frame.limit();
        return written;
    }

    public boolean locked() { return locked; }
    public void archive(Path target) throws IOException { copy(target, false); }
    public void archiveCompressed(Path target) throws IOException { copy(target, true); }

    // Copies the journal to a new file, gzipped when asked, and forces it.
    private void copy(Path target, boolean gzip) throws IOException {
        // CREATE_NEW makes the copy fail if the target already exists.
        try (FileChannel out = StorageFiles.channel(target, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            OutputStream raw = Channels.newOutputStream(out), sink = gzip ? new GZIPOutputStream(raw, 65536) : raw;
            // Only bytes below end are copied, in 64 KiB reads, so anything past the last good
            // frame is left out.
            for (long at = 0; at < end; at += 65536) sink.write(bytes(at, (int) Math.min(65536, end - at)).array());
            // finish writes the gzip trailer. The try closes the output channel, not the stream.
            if (sink instanceof GZIPOutputStream zip) zip.finish();
            sink.flush(); out.force(true);
        }
    }

    @Override public void close() throws IOException { channel.close(); }
}
