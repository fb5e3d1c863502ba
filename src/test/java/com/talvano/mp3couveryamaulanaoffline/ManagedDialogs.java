/*
 * Replaces ShadowActivity's handling of showDialog, dismissDialog and removeDialog by calling
 * Activity's own implementations through Robolectric's reflector. The Real interface marks those
 * methods @Direct, so each call runs the framework code instead of coming back into this shadow.
 * The one-argument showDialog forwards to the two-argument form with null args, so every show
 * takes the same path.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Android's own managed dialogs (prepared on every show, dismissed by removeDialog, saved and
 * restored with the screen), where Robolectric's ShadowActivity keeps a plain map instead.
 * Applied to every test by robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void dismissDialog(int id);

        @Direct void removeDialog(int id);
    }

    @Implementation
    @Override
    protected void showDialog(int id) {
        // Forwards with null args, so both showDialog forms go through the real two-argument
        // method.
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the activity this shadow is attached to, supplied by ShadowActivity.
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Real.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
