// Stand-in for libcore.io.DiskLruCache (the copy of Jake Wharton's DiskLruCache that apps used from libcore):
// a thin delegate to the served com.jakewharton:disklrucache.
package libcore.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes on only open, get, edit, remove and flush; the library's DiskLruCache is Closeable and
 * also has close, size and delete, which this wrapper does not offer.
 */
public final class DiskLruCache {
    private final com.jakewharton.disklrucache.DiskLruCache cache;

    private DiskLruCache(com.jakewharton.disklrucache.DiskLruCache cache) {
        this.cache = cache;
    }

    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot s = cache.get(key);
        return s == null ? null : new Snapshot(s);
    }

    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor e = cache.edit(key);
        return e == null ? null : new Editor(e);
    }

    public boolean remove(String key) throws IOException {
        return cache.remove(key);
    }

    public void flush() throws IOException {
        cache.flush();
    }

    /**
     * Offers only getInputStream; the library's Snapshot is also Closeable and has getString,
     * which this wrapper does not pass on.
     */
    public static final class Snapshot {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot s;

        Snapshot(com.jakewharton.disklrucache.DiskLruCache.Snapshot s) {
            this.s = s;
        }

        public InputStream getInputStream(int index) {
            return s.getInputStream(index);
        }
    }

    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor e;

        Editor(com.jakewharton.disklrucache.DiskLruCache.Editor e) {
            this.e = e;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return e.newOutputStream(index);
        }

        public void commit() throws IOException {
            e.commit();
        }

        public void abort() throws IOException {
            e.abort();
        }
    }
}
