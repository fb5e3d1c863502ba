/*
 * Loads the saved audio cache on the IntentService worker thread, one intent at a time. It reports
 * back by a broadcast limited to this app's package. The result intent always carries the
 * requested FILENAME, so a receiver can tell which load it answers. cacheFile is shared with
 * AudioCacheSaver, so both resolve a name to the same file.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the AudioCacheMap that AudioCacheSaver stored as JSON in the file FILENAME (a name in the
 * app's files folder, or an absolute path) and broadcasts AudioCacheLoader.broadcast.LOADED with
 * FILENAME and AUDIO_CACHE. A file that does not exist yet loads as an empty cache. An unreadable
 * file gives ERROR (with ERROR_MESSAGE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static File cacheFile(Context context, String filename) {
        // A name containing the path separator is used as a path. Otherwise it names a file in the
        // app's private files folder: "cache.json" becomes files/cache.json, while
        // "/tmp/cache.json" is used as given.
        return filename.indexOf(File.separatorChar) >= 0 ? new File(filename) : context.getFileStreamPath(filename);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no broadcast is sent.
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            // The check sits inside the try, so a missing name is reported through the ERROR
            // broadcast like any other failure.
            if (filename == null || filename.length() == 0)
                throw new IllegalArgumentException("No cache file named");
            File file = cacheFile(this, filename);
            AudioCacheMap cache = file.exists()
                    ? AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new AudioCacheMap();
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", cache);
        } catch (Exception e) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to load " + filename + ": " + e.getMessage());
        }
        sendBroadcast(result);
    }
}
