package com.calvomex.guerouabi.moulay;

import android.content.Context;
import android.net.Uri;

import com.calvomex.guerouabi.moulay.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache entries by URL. A cache file holds one line per entry: URL, state, in-cache flag,
 * progress and file name, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean success);
    }

    public interface ItemListener {
        void onStatusChanged(String fromUri, CacheState state);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The application context, set by AudioCacheService when it is created. It locates the
     * cache folder.
     */
    static Context context;

    public DeleteListener deleteListener;
    public ItemListener cacheItemListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            items.putIfAbsent(fromUri, new CacheItem());
            item = items.get(fromUri);
        }
        return item;
    }

    /**
     * Adds the entries of other to this map. Where both hold a URL, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean hasItem(String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = fromUri == null ? null : items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public CacheState getItemState(String fromUri) {
        return getItem(fromUri).state;
    }

    public void setStatus(String fromUri, CacheState state) {
        item(fromUri).state = state;
        ItemListener listener = cacheItemListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    public void setInCache(String fromUri, boolean inCache) {
        CacheItem item = item(fromUri);
        item.inCache = inCache;
        item.notFound = false;
    }

    public boolean isInCache(String fromUri) {
        return getItem(fromUri).inCache;
    }

    public void setProgress(String fromUri, int progress) {
        CacheItem item = fromUri == null ? null : items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    public String getCachePath(String fromUri) {
        String filename = getItem(fromUri).filename;
        if (filename.length() == 0)
            return "";
        return new File(getDirectory(), filename).getPath();
    }

    /**
     * A file left at another path of the same URL is deleted, and deleteListener is told.
     */
    public void setCachePath(String fromUri, String filePath) {
        String oldPath = getCachePath(fromUri);
        item(fromUri).filename = AudioCacheService.getFileName(filePath);
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(filePath) && oldFile.exists()) {
            boolean success = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(fromUri, oldPath, success);
            }
        }
    }

    /**
     * The path in the cache folder for the download of fromUri: a hash of the URL and its last
     * path segment, e.g. "3f2a91c0_song.mp3".
     */
    public String newCachePath(String fromUri) {
        String segment = Uri.parse(fromUri).getLastPathSegment();
        if (segment == null)
            segment = "audio";
        String name = Integer.toHexString(fromUri.hashCode()) + "_" +
            segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The cache folder, under the app's external files folder, or its files folder when there is
     * no external storage.
     */
    public String getDirectory() {
        File base = context.getExternalFilesDir(null);
        if (base == null)
            base = context.getFilesDir();
        return new File(base, "audio_cache").getPath();
    }

    void save(File file) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.inCache + "\t" +
                    item.progress + "\t" + item.filename + "\n");
            }
        } finally {
            out.close();
        }
    }

    /**
     * An entry in the cache whose file is gone is marked notFound.
     */
    static AudioCacheMap load(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5)
                    throw new IOException("Bad cache entry: " + line);
                CacheItem item = new CacheItem();
                item.state = CacheState.valueOf(fields[1]);
                item.inCache = Boolean.parseBoolean(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.filename = fields[4];
                map.items.put(fields[0], item);
                item.notFound = item.inCache && !new File(map.getCachePath(fields[0])).exists();
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex);
        } finally {
            in.close();
        }
        return map;
    }
}
