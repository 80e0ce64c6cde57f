package com.welberex.sdk.cache;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A disk cache of downloaded files, one stream per key, over DiskLruCache. Keys are the files'
 * hashes.
 */
public class SimpleDiskCache {
    private final DiskLruCache cache;

    private SimpleDiskCache(DiskLruCache cache) {
        this.cache = cache;
    }

    public static SimpleDiskCache open(File dir, int appVersion, long maxSize) throws IOException {
        return new SimpleDiskCache(DiskLruCache.open(dir, appVersion, 1, maxSize));
    }

    public boolean contains(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        if (snapshot == null) {
            return false;
        }
        snapshot.close();
        return true;
    }

    public void remove(String key) throws IOException {
        cache.remove(key);
    }

    /**
     * Stores everything the stream gives under the key. Nothing is stored while another write of
     * the same key is in progress.
     */
    public void put(String key, InputStream in) throws IOException {
        DiskLruCache.Editor editor = cache.edit(key);
        if (editor == null) {
            return;
        }
        OutputStream out = editor.newOutputStream(0);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            editor.commit();
        } catch (IOException e) {
            editor.abort();
            throw e;
        }
        cache.flush();
    }

    /**
     * The stored stream of the key, or null; the caller closes it.
     */
    public InputStream get(String key) throws IOException {
        DiskLruCache.Snapshot snapshot = cache.get(key);
        return snapshot != null ? snapshot.getInputStream(0) : null;
    }
}
