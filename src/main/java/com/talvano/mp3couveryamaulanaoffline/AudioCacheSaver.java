/*
 * Stores the cache on the IntentService worker thread and answers with a broadcast limited to this
 * app's package that always names FILENAME. The map arrives as a Parcelable extra. It is written
 * to a .tmp sibling that is synced to disk, and a rename then puts it in place of the real file.
 * The real file is therefore replaced only once the full text has been written.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap of AUDIO_CACHE as JSON to the file FILENAME (see AudioCacheLoader),
 * through a temporary file so a failed save leaves the old file whole, and broadcasts
 * AudioCacheSaver.broadcast.SAVED or ERROR (with ERROR_MESSAGE), each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // The app's class loader lets getParcelableExtra find AudioCacheMap.CREATOR when the
        // extras are unpacked.
        intent.setExtrasClassLoader(getClassLoader());
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_FILENAME, filename);
        try {
            AudioCacheMap cache = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
            // Checked inside the try, so a missing name or map is reported as an ERROR broadcast
            // instead of being thrown.
            if (filename == null || filename.length() == 0 || cache == null)
                throw new IllegalArgumentException("No cache or no file named");
            File file = AudioCacheLoader.cacheFile(this, filename);
            // For example, cache.json in the files folder is first written as
            // files/cache.json.tmp.
            File temp = new File(file.getPath() + ".tmp");
            File folder = file.getAbsoluteFile().getParentFile();
            // The parent folder is created when a path names folders that don't exist yet. The
            // result of mkdirs is not checked; a failure shows up when the write opens the file.
            if (folder != null)
                folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(cache.toJson().getBytes(StandardCharsets.UTF_8));
                // The sync pushes the bytes to storage before the rename, so the renamed file
                // already holds the full data.
                out.getFD().sync();
            }
            // If the rename fails, the .tmp file is deleted and any old file is left untouched.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
            result.setAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            result.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Unable to save " + filename + ": " + e.getMessage());
        }
        sendBroadcast(result);
    }
}
