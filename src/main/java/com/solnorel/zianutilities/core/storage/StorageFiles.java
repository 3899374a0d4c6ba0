/*
 * Sends each file operation either to the plain file system or to a document inside a world's
 * SQLite database, utilities.db, and gives both the same calling shape. place decides this on
 * every call by reading the marker again, and use opens a new Database for one call and closes it
 * afterwards. channel returns a PageChannel that shows a document as a FileChannel over 64 KiB
 * rows of the pages table. Each write commits in its own transaction, and the channel closes its
 * private Database when it is closed. Paths that are not owned, or whose world has no matching
 * marker, go through Files or FileChannel unchanged.
 */
package com.solnorel.zianutilities.core.storage;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import org.sqlite.SQLiteConfig;

/** A world's files: once zian-storage/storage.properties says utilities=sqlite-v1, owned paths are documents in utilities.db. */
public final class StorageFiles {
    private StorageFiles() {}
    /**
     * A byte offset maps to page at / PAGE at position at % PAGE. Example: offset 70000 is page 1,
     * byte 4464.
     */
    static final int PAGE = 65536;
    /**
     * name is the path relative to the world, with forward slashes; it is both the documents key
     * and the pages key.
     */
    private record Place(Path database, String name) {}
    private interface Use<T> { T apply(Database db, String name) throws IOException; }

    /**
     * The slash check means a sibling such as data/zianutilitiesX is not owned.
     */
    public static boolean owned(String name) { return name.equals("data/zianutilities") || name.startsWith("data/zianutilities/"); }

    // The world is the ancestor that makes the path owned and whose marker says sqlite-v1; null means a plain file.
    private static Place place(Path path) throws IOException {
        // Normalizing removes ".." segments before the relative name is built, so the owned check
        // sees the real location.
        Path absolute = path.toAbsolutePath().normalize();
        // Walks up from the nearest parent. An ancestor is skipped if the name relative to it is
        // not owned, if it has no marker, or if its marker holds another value; the first match
        // wins.
        for (Path world = absolute.getParent(); world != null; world = world.getParent()) {
            // Backslashes are swapped so names built from Windows paths match the stored names.
            String name = world.relativize(absolute).toString().replace('\\', '/');
            Path marker = world.resolve("zian-storage/storage.properties");
            if (!owned(name) || !Files.isRegularFile(marker)) continue;
            Properties settings = new Properties();
            try (var reader = Files.newBufferedReader(marker)) { settings.load(reader); }
            if ("sqlite-v1".equals(settings.getProperty("utilities"))) return new Place(world.resolve("zian-storage/utilities.db"), name);
        }
        return null;
    }

    /**
     * A Database opened this way needs utilities.db to exist already, so an owned path whose
     * database file is missing fails with NoSuchFileException.
     */
    private static <T> T use(Place place, Use<T> use) throws IOException { try (Database db = new Database(place.database)) { return use.apply(db, place.name); } }

    public static boolean exists(Path path) throws IOException { Place p = place(path); return p == null ? Files.exists(path) : use(p, (db, n) -> db.doc(n) != null); }
    /**
     * Kind 0 is a file and kind 1 is a directory.
     */
    public static boolean isRegularFile(Path path) throws IOException { Place p = place(path); return p == null ? Files.isRegularFile(path) : use(p, (db, n) -> db.doc(n) != null && db.doc(n)[0] == 0); }
    /**
     * Documents are never links.
     */
    public static boolean isSymbolicLink(Path path) throws IOException { return place(path) == null && Files.isSymbolicLink(path); }
    /**
     * file throws NoSuchFileException for a missing document, as Files.size does. A directory
     * returns its stored size.
     */
    public static long size(Path path) throws IOException { Place p = place(path); return p == null ? Files.size(path) : use(p, (db, n) -> db.file(n)[1]); }
    /**
     * remove deletes the pages and the documents row in one transaction and is true only if a row
     * existed.
     */
    public static boolean deleteIfExists(Path path) throws IOException { Place p = place(path); return p == null ? Files.deleteIfExists(path) : use(p, (db, n) -> db.remove(n)); }

    /**
     * For an owned path, the loop creates a directory document for the name and then for each
     * owned ancestor, cutting at the last slash. Example: data/zianutilities/breeding creates
     * breeding, then data/zianutilities, and stops at data. Existing directories are kept; an
     * existing file with one of those names throws FileAlreadyExistsException.
     */
    public static void createDirectories(Path path) throws IOException {
        Place p = place(path);
        if (p == null) Files.createDirectories(path);
        else use(p, (db, n) -> { for (String at = n; owned(at); at = at.substring(0, at.lastIndexOf('/'))) db.create(at, true, false); return null; });
    }

    public static Path writeString(Path path, CharSequence text, OpenOption... options) throws IOException {
        if (place(path) == null) return Files.writeString(path, text, options);
        // With no options this defaults to CREATE and TRUNCATE_EXISTING, like Files.writeString.
        // WRITE is always added so channel creates or truncates the document.
        Set<OpenOption> set = new LinkedHashSet<>(options.length == 0 ? List.of(CREATE, TRUNCATE_EXISTING) : List.of(options)); set.add(WRITE);
        // One write call is enough because PageChannel.write consumes the whole buffer.
        try (FileChannel channel = channel(path, set.toArray(OpenOption[]::new))) { channel.write(StandardCharsets.UTF_8.encode(text.toString())); }
        return path;
    }

    public static String readString(Path path) throws IOException {
        if (place(path) == null) return Files.readString(path);
        try (InputStream in = Channels.newInputStream(channel(path, READ))) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    /**
     * Without WRITE and CREATE or CREATE_NEW, the document must already exist, or the PageChannel
     * constructor throws NoSuchFileException. The Database created here belongs to the returned
     * channel, and it is closed here only if setup fails.
     */
    public static FileChannel channel(Path path, OpenOption... options) throws IOException {
        Place p = place(path);
        if (p == null) return FileChannel.open(path, options);
        List<OpenOption> o = List.of(options); Database db = new Database(p.database);
        try {
            // CREATE_NEW on an existing document throws. CREATE keeps an existing file but throws
            // if a directory has that name.
            if (o.contains(WRITE) && (o.contains(CREATE) || o.contains(CREATE_NEW))) db.create(p.name, false, o.contains(CREATE_NEW));
            PageChannel channel = new PageChannel(db, p.name, options);
            channel.closes = true;
            // As with FileChannel, TRUNCATE_EXISTING applies only when writing.
            if (o.contains(WRITE) && o.contains(TRUNCATE_EXISTING)) channel.truncate(0);
            return channel;
        } catch (Throwable failure) { db.close(); throw failure; }
    }

    /**
     * Both paths must be plain, or both must be in the same utilities.db. Mixed moves throw rather
     * than copying between the two.
     */
    public static Path move(Path from, Path to, CopyOption... options) throws IOException {
        Place a = place(from), b = place(to);
        if (a == null && b == null) return Files.move(from, to, options);
        if (a == null || b == null || !a.database.equals(b.database)) throw new IOException("Move across storages: " + from + " -> " + to);
        // Without REPLACE_EXISTING, an existing target throws FileAlreadyExistsException. With it,
        // the target's pages and row are removed before the rename.
        boolean replace = List.of(options).contains(StandardCopyOption.REPLACE_EXISTING);
        // The check, the removal and both renames share one transaction, and remove's own
        // transaction joins it, so a failure leaves both names as they were.
        use(a, (db, n) -> { db.transaction(() -> {
            // Throws NoSuchFileException when the source is missing.
            db.file(n);
            if (db.doc(b.name) != null && !replace) throw new FileAlreadyExistsException(b.name);
            db.remove(b.name); db.update("update documents set name=? where name=?", b.name, n); db.update("update pages set name=? where name=?", b.name, n);
        }); return null; });
        return to;
    }

    public static byte[] inflate(byte[] packed) throws IOException { try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) { return in.readAllBytes(); } }
    /**
     * IOExceptions pass through as they are. Anything else is wrapped and keeps its message.
     */
    public static IOException io(Throwable failure) { return failure instanceof IOException e ? e : new IOException(failure.getMessage(), failure); }

    /** utilities.db: documents (kind 0 file, 1 directory), pages (encoding 0 raw, 1 gzip), owners, receipts. */
    public static final class Database implements AutoCloseable {
        /**
         * Also reached directly by callers; transaction and the SQL helpers all run on this one
         * connection.
         */
        public final Connection connection;
        public interface Sql { void run() throws SQLException, IOException; }

        public Database(Path path) throws IOException { this(path, false); }
        /**
         * With create true, the file must not exist and the four tables are made. Otherwise the
         * file must already be a regular file.
         */
        public Database(Path path, boolean create) throws IOException {
            if (create ? Files.exists(path) : !Files.isRegularFile(path)) throw create ? new FileAlreadyExistsException(path.toString()) : new NoSuchFileException(path.toString());
            SQLiteConfig config = new SQLiteConfig();
            // WAL with FULL sync makes each commit durable once it returns.
            config.setJournalMode(SQLiteConfig.JournalMode.WAL); config.setSynchronous(SQLiteConfig.SynchronousMode.FULL);
            // Other connections can hold the database for up to 60 s before a call fails.
            // IMMEDIATE takes SQLite's write lock when a transaction begins.
            config.setBusyTimeout(60_000); config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
            try {
                connection = config.createConnection("jdbc:sqlite:" + path);
                if (create) try (Statement statement = connection.createStatement()) {
                    for (String table : List.of("documents(name text primary key, kind integer not null, size integer not null, modified integer not null)",
                            "pages(name text not null, page integer not null, encoding integer not null, body blob not null, primary key(name, page))",
                            "owners(uuid text primary key, modified integer not null)", "receipts(scope text not null, id text not null, primary key(scope, id))"))
                        statement.executeUpdate("create table " + table);
                }
            } catch (SQLException e) { throw io(e); }
        }

        /** Runs the work in one transaction; inside another transaction it simply joins it. */
        public void transaction(Sql work) throws IOException {
            try {
                // Autocommit already off means an outer transaction is open. A failure here then
                // propagates, and the outer call rolls back all of the work.
                if (!connection.getAutoCommit()) { work.run(); return; }
                connection.setAutoCommit(false);
                // Any throwable rolls back, and autocommit is restored either way, so the next
                // call starts a fresh transaction.
                try { work.run(); connection.commit(); }
                catch (Throwable failure) { connection.rollback(); throw failure; }
                finally { connection.setAutoCommit(true); }
            } catch (SQLException e) { throw io(e); }
        }

        /**
         * values bind in order to the 1-based parameters.
         */
        private PreparedStatement prepare(String sql, Object... values) throws SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            return statement;
        }
        /**
         * Returns the number of rows changed.
         */
        int update(String sql, Object... values) throws IOException { try (PreparedStatement s = prepare(sql, values)) { return s.executeUpdate(); } catch (SQLException e) { throw io(e); } }
        /**
         * Only the first row is read; the result is null when there is none.
         */
        Object[] row(String sql, Object... values) throws IOException {
            try (PreparedStatement s = prepare(sql, values); ResultSet rows = s.executeQuery()) {
                if (!rows.next()) return null;
                Object[] row = new Object[rows.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = rows.getObject(i + 1);
                return row;
            } catch (SQLException e) { throw io(e); }
        }

        // {kind, size}, or null when absent; file(name) requires the document.
        long[] doc(String name) throws IOException { Object[] row = row("select kind,size from documents where name=?", name); return row == null ? null : new long[] {((Number) row[0]).longValue(), ((Number) row[1]).longValue()}; }
        long[] file(String name) throws IOException { long[] doc = doc(name); if (doc == null) throw new NoSuchFileException(name); return doc; }
        /**
         * Always stores raw bytes with encoding 0, and replaces any page already at that index.
         */
        void put(String name, long index, byte[] body) throws IOException { update("insert or replace into pages(name,page,encoding,body) values(?,?,0,?)", name, index, body); }

        // An existing document of the same kind is kept unless exclusive.
        public void create(String name, boolean directory, boolean exclusive) throws IOException {
            long[] doc = doc(name);
            // A new document starts with size 0 and no pages.
            if (doc == null) update("insert into documents(name,kind,size,modified) values(?,?,0,?)", name, directory ? 1 : 0, System.currentTimeMillis());
            else if (exclusive || doc[0] != (directory ? 1 : 0)) throw new FileAlreadyExistsException(name);
        }

        /**
         * A missing page comes back as an empty array, which PageChannel.read reports as a missing
         * page when the size says it should hold data.
         */
        public byte[] page(String name, long index) throws IOException {
            Object[] row = row("select encoding,body from pages where name=? and page=?", name, index);
            if (row == null) return new byte[0];
            return ((Number) row[0]).intValue() == 1 ? inflate((byte[]) row[1]) : (byte[]) row[1];
        }

        public boolean remove(String name) throws IOException {
            boolean[] found = {false};
            transaction(() -> { update("delete from pages where name=?", name); found[0] = update("delete from documents where name=?", name) > 0; });
            return found[0];
        }

        @Override public void close() throws IOException { try { connection.close(); } catch (SQLException e) { throw io(e); } }
    }

    /** A document over its 64 KiB pages; each write commits at once, so force has nothing left to do. */
    public static final class PageChannel extends FileChannel {
        private final Database db; private final String name; private final boolean readable, writable, append;
        /**
         * size mirrors documents.size. cached holds one decoded page, and cachedIndex -1 means
         * none. closes decides whether closing the channel also closes db.
         */
        private long position, size, cachedIndex = -1; private byte[] cached; boolean closes;

        public PageChannel(Database db, String name, OpenOption... options) throws IOException {
            this.db = db; this.name = name; List<OpenOption> o = List.of(options);
            // APPEND implies writing. Read access is assumed when neither WRITE nor APPEND is
            // given.
            writable = o.contains(WRITE) || o.contains(APPEND); readable = o.contains(READ) || !writable; append = o.contains(APPEND);
            long[] doc = db.file(name);
            // A directory document can be opened only for reading.
            if (writable && doc[0] != 0) throw new IOException(name + ": not a file");
            size = doc[1];
        }

        private void resize(long to) throws IOException { db.update("update documents set size=?,modified=? where name=?", to, System.currentTimeMillis(), name); }
        private void open() throws IOException { if (!isOpen()) throw new ClosedChannelException(); }
        /**
         * Writes and truncates set cachedIndex to -1, so the next read loads the page again.
         */
        private byte[] body(long index) throws IOException { if (index != cachedIndex) { cached = db.page(name, index); cachedIndex = index; } return cached; }

        /**
         * position advances only by the bytes actually read, so -1 at the end leaves it unchanged.
         */
        @Override public int read(ByteBuffer dst) throws IOException { int n = read(dst, position); if (n > 0) position += n; return n; }
        /**
         * In append mode, each write first moves position to the current size.
         */
        @Override public int write(ByteBuffer src) throws IOException { if (append) position = size; int n = write(src, position); position += n; return n; }
        @Override public long position() throws IOException { open(); return position; }
        @Override public FileChannel position(long at) throws IOException { open(); position = at; return this; }
        @Override public long size() throws IOException { open(); return size; }
        /**
         * Writes have already committed, so this only checks that the channel is open.
         */
        @Override public void force(boolean metaData) throws IOException { open(); }

        @Override public int read(ByteBuffer dst, long at) throws IOException {
            open(); if (!readable) throw new NonReadableChannelException();
            // Reading at or past size returns -1, as FileChannel does.
            if (at >= size) return -1;
            int total = 0;
            while (dst.hasRemaining() && at < size) {
                // Example: size 70000, reading 10 bytes at 65530 takes 6 bytes from page 0 and 4
                // from page 1.
                byte[] body = body(at / PAGE); int offset = (int) (at % PAGE), n = Math.min(dst.remaining(), body.length - offset);
                // n <= 0 means the stored page is shorter than the size says, so this throws
                // instead of returning zeros.
                if (n <= 0) throw new IOException(name + ": missing page " + at / PAGE);
                dst.put(body, offset, n); at += n; total += n;
            }
            return total;
        }

        @Override public int write(ByteBuffer src, long at) throws IOException {
            open(); if (!writable) throw new NonWritableChannelException();
            int length = src.remaining(); if (length == 0) return 0;
            // Copies from a duplicate; src advances only after the commit, so a failed write
            // leaves src and size as they were.
            byte[] data = new byte[length]; src.duplicate().get(data);
            long end = at + length, grown = Math.max(size, end);
            // Pages from the old end (or the start) to the end are rewritten, so a gap reads as zeros.
            db.transaction(() -> {
                // Example: size 10, writing 100 bytes at 200000. Pages 0 to 3 are written: page 0
                // is padded with zeros to 65536 bytes, pages 1 and 2 are all zeros, and page 3
                // gets 3492 bytes with the data at 3392.
                for (long index = Math.min(size, at) / PAGE; index * PAGE < end; index++) {
                    long start = index * PAGE, from = Math.max(at, start), to = Math.min(end, start + PAGE);
                    // Each page is full length except the last, which ends at grown - start. Pages
                    // at or past the old size start empty.
                    byte[] body = Arrays.copyOf(start < size ? body(index) : new byte[0], (int) Math.min(PAGE, grown - start));
                    if (from < to) System.arraycopy(data, (int) (from - at), body, (int) (from - start), (int) (to - from));
                    db.put(name, index, body);
                }
                // The new size commits in the same transaction as the pages, so the row and the
                // pages never disagree.
                resize(grown);
            });
            size = grown; cachedIndex = -1; src.position(src.position() + length);
            return length;
        }

        @Override public FileChannel truncate(long length) throws IOException {
            open(); if (!writable) throw new NonWritableChannelException();
            if (length < 0) throw new IllegalArgumentException("Negative size");
            if (length < size) {
                // keep is the number of pages that cover length. Example: 70000 keeps 2 pages and
                // cuts page 1 to 4464 bytes; 0 deletes every page.
                long keep = (length + PAGE - 1) / PAGE;
                db.transaction(() -> {
                    db.update("delete from pages where name=? and page>=?", name, keep);
                    if (length % PAGE != 0) db.put(name, keep - 1, Arrays.copyOf(body(keep - 1), (int) (length % PAGE)));
                    resize(length);
                });
                size = length; cachedIndex = -1;
            }
            // position is clamped even when nothing shrinks, as FileChannel.truncate does.
            position = Math.min(position, length);
            return this;
        }

        /**
         * These operations all throw, so a PageChannel cannot do scattering, gathering, transfers,
         * mapping or locks.
         */
        @Override public long read(ByteBuffer[] dsts, int offset, int length) { throw new UnsupportedOperationException(); }
        @Override public long write(ByteBuffer[] srcs, int offset, int length) { throw new UnsupportedOperationException(); }
        @Override public long transferTo(long at, long count, WritableByteChannel target) { throw new UnsupportedOperationException(); }
        @Override public long transferFrom(ReadableByteChannel src, long at, long count) { throw new UnsupportedOperationException(); }
        @Override public MappedByteBuffer map(MapMode mode, long at, long length) { throw new UnsupportedOperationException(); }
        @Override public FileLock lock(long at, long length, boolean shared) { throw new UnsupportedOperationException(); }
        @Override public FileLock tryLock(long at, long length, boolean shared) { throw new UnsupportedOperationException(); }
        /**
         * Only channels from StorageFiles.channel set closes. A PageChannel built directly leaves
         * its Database for the caller to close.
         */
        @Override protected void implCloseChannel() throws IOException { if (closes) db.close(); }
    }
}
