package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the file FILENAME (see AudioCacheLoader),
 * through a temporary file so a failed save leaves the old file whole, and broadcasts
 * AudioCacheSaver.broadcast.SAVED, CANCELLED (after an AudioCacheSaver.action.CANCEL intent with
 * FILENAME) or ERROR (with ERROR_MESSAGE), each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    static final String ACTION_CANCEL = PREFIX + "AudioCacheSaver.action.CANCEL";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    private static final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        intent.setExtrasClassLoader(getClassLoader());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
            if (filename == null || filename.length() == 0 || cache == null)
                throw new IllegalArgumentException("No cache or no file named");
            if (cancelled.contains(filename)) {
                result.setAction(PREFIX + "AudioCacheSaver.broadcast.CANCELLED");
            } else {
                File file = AudioCacheLoader.cacheFile(this, filename);
                File temp = new File(file.getPath() + ".tmp");
                File folder = file.getAbsoluteFile().getParentFile();
                if (folder != null)
                    folder.mkdirs();
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
                    out.getFD().sync();
                }
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("Unable to write " + file);
                }
                result.setAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
            }
        } catch (Exception e) {
            result.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to save " + filename + ": " + e.getMessage());
        } finally {
            if (filename != null) {
                pending.remove(filename);
                cancelled.remove(filename);
            }
        }
        sendBroadcast(result);
    }
}
