package com.talvano.mp3couveryamaulanaoffline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        StubServerProcess.ensureStarted();
        host = new Host();
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private <A extends Activity> A open(Class<A> screen) throws Exception {
        A a = Robolectric.buildActivity(screen).setup().get();
        host.deliver();
        return a;
    }

    /** Picks "Track info" from the context menu the row at position builds. */
    private static void trackInfo(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(a.getString(R.string.audio_context_menu_track_info))) {
                a.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    @Test
    public void experiment() throws Exception {
        android.content.res.AssetFileDescriptor afd = host.app.getAssets().openFd("Audio324075/playlist_804393_622418_324075/bundled_one.mp3");
        System.out.println("AFD " + afd.getFileDescriptor() + " " + afd.getStartOffset() + " " + afd.getLength());
        afd = host.app.getAssets().openFd("Audio324075/playlist_804393_622418_324075/bundled_two.mp3");
        System.out.println("AFD " + afd.getFileDescriptor() + " " + afd.getStartOffset() + " " + afd.getLength());
    }
}
