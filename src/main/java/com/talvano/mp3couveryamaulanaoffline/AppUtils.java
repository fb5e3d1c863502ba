/*
 * Resolves the app's display name. getAppName uses the given string resource id when it is
 * positive; otherwise it loads the application label through the package manager, which also
 * covers a label given as plain text.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;

/** The app's name, for messages that have nothing else to name. */
public final class AppUtils {
    private AppUtils() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId) {
        if (nameId > 0)
            return context.getString(nameId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
