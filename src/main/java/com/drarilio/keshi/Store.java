/*
 * Persists one string value per key as a file under files/store, with an in-memory map in front.
 * Every method is synchronized on the instance, so the cache and the files change together. get()
 * reads each key from disk once and then answers from the cache, including keys remembered as
 * absent. set() writes through a temporary file and a rename, and remove() and clear() update the
 * cache after deleting.
 */
package com.drarilio.keshi;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value storage, one file per key in the app's private files directory.
 */
final class Store {

    private final File dir;

    /** Values already read or written; null for keys known to be absent. */
    private final Map<String, String> cache = new HashMap<String, String>();

    Store(Context ctx) {
        dir = new File(ctx.getFilesDir(), "store");
        if (!dir.isDirectory()) dir.mkdirs();
    }

    /**
     * For example, key "ab" becomes file "6162"; hex names never contain a dot or a path
     * separator, so the ".tmp" names used by set() never collide with a key file.
     */
    private File fileFor(String key) {
        // The file name is the hex encoding of the key's UTF-8 bytes, so any
        // key gives a safe name.
        StringBuilder sb = new StringBuilder();
        for (byte b : key.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return new File(dir, sb.toString());
    }

    synchronized String get(String key) {
        // containsKey tells a cached null, meaning known absent, apart from a key not yet looked
        // up.
        if (cache.containsKey(key)) return cache.get(key);
        File f = fileFor(key);
        String value = null;
        if (f.isFile()) {
            try {
                InputStream in = new FileInputStream(f);
                try {
                    byte[] buf = new byte[(int) f.length()];
                    int off = 0, n;
                    while (off < buf.length
                            && (n = in.read(buf, off, buf.length - off)) >= 0) off += n;
                    value = new String(buf, 0, off, StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A file that cannot be read counts as absent.
                value = null;
            }
        }
        // Changes made to the files outside this instance after the first read are not seen.
        cache.put(key, value);
        return value;
    }

    /** Write to a neighbour and rename over the target, so a crash halfway
     *  through leaves the old value rather than a file that is now half new. */
    synchronized void set(String key, String value) throws IOException {
        File f = fileFor(key);
        File tmp = new File(dir, f.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(value.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            // The rename may fail while the target exists; delete it and try again.
            f.delete();
            if (!tmp.renameTo(f)) throw new IOException("Could not save");
        }
        cache.put(key, value);
    }

    synchronized void remove(String key) {
        File f = fileFor(key);
        f.delete();
        // null records the key as absent, so the next get() skips the disk.
        cache.put(key, null);
    }

    synchronized void clear() {
        // Delete the files but keep the directory.
        File[] files = dir.listFiles();
        // listFiles() gives null when the directory cannot be listed; nothing is deleted then, but
        // the cache is still emptied, and leftover .tmp files go along with the rest.
        if (files != null) for (File f : files) f.delete();
        cache.clear();
    }
}
