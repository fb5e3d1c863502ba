/*
 * Reads three boolean audio cache settings from the default shared preferences through a
 * statically held context, using each setting's default until init is called. It also builds the
 * cache folder path under the app's files directory.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Audio cache settings, kept in the default shared preferences. Until init has been given a
 * context the defaults apply.
 */
public final class CachePreferences {
    static final String KEY_CACHE_ENABLED = "cache_enabled";
    static final String KEY_QUEUE_ENABLED = "cache_queue_enabled";
    static final String KEY_CAN_DOWNLOAD = "cache_can_download";

    private static Context context;

    private CachePreferences() {
    }

    static void init(Context ctx) {
        // The application context is kept when there is one, so the static field does not hold on
        // to a screen's context.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    private static boolean get(String key, boolean defaultValue) {
        Context ctx = context;
        return ctx == null ? defaultValue
                : PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(key, defaultValue);
    }

    /** Downloaded files are kept and used (default true). */
    public static boolean isCacheEnabled() {
        return get(KEY_CACHE_ENABLED, true);
    }

    /** Queued items are downloaded when the playlist is checked (default false). */
    public static boolean isQueueEnabled() {
        return get(KEY_QUEUE_ENABLED, false);
    }

    /** Files may be downloaded into or deleted from the cache (default true, needs the cache enabled). */
    public static boolean canDownload() {
        // With the cache disabled this is false whatever the stored download setting says.
        return isCacheEnabled() && get(KEY_CAN_DOWNLOAD, true);
    }

    /** The folder in the app's storage that holds the cached files. */
    static String getCacheFolder() {
        Context ctx = context;
        // Before init there is no files directory, so the folder goes under the JVM temp directory
        // instead.
        File base = ctx != null ? ctx.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "audio_cache").getAbsolutePath();
    }
}
