package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the AudioCacheMap that AudioCacheSaver stored as JSON in the file FILENAME (a name in the
 * app's files folder, or an absolute path) and broadcasts AudioCacheLoader.broadcast.LOADED with
 * FILENAME and AUDIO_CACHE. A file that does not exist yet loads as an empty cache. An unreadable
 * file gives ERROR (with ERROR_MESSAGE); an AudioCacheLoader.action.CANCEL intent with FILENAME
 * sent before the result gives CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    static final String ACTION_CANCEL = PREFIX + "AudioCacheLoader.action.CANCEL";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private static final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static File cacheFile(Context context, String filename) {
        return filename.indexOf(File.separatorChar) >= 0 ? new File(filename) : context.getFileStreamPath(filename);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (filename != null && pending.contains(filename))
                cancelled.add(filename);
        } else if (filename != null) {
            pending.add(filename);
        }
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            if (filename == null || filename.length() == 0)
                throw new IllegalArgumentException("No cache file named");
            File file = cacheFile(this, filename);
            AudioCacheMap cache = file.exists()
                    ? AudioCacheMap.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    : new AudioCacheMap();
            if (cancelled.contains(filename)) {
                result.setAction(PREFIX + "AudioCacheLoader.broadcast.CANCELLED");
            } else {
                result.setAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
                result.putExtra(PREFIX + "extra.AUDIO_CACHE", cache);
            }
        } catch (Exception e) {
            result.setAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to load " + filename + ": " + e.getMessage());
        } finally {
            if (filename != null) {
                pending.remove(filename);
                cancelled.remove(filename);
            }
        }
        sendBroadcast(result);
    }
}
