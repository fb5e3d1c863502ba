/*
 * A static-only helper. The private constructor prevents instances, and getPlayerType accepts its
 * context but never reads it.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;

/** Player settings the screens read in onStart. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type to use; STREAM, the only type this app has, so there is no setting to read. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
