/*
 * Opens the app's screens under Robolectric and checks what they show and how they link: the
 * launcher entry, the action bar title, the rows built from each screen's title and description
 * arrays, the options menu that starts the other screens, and how AspectRatioImageView measures
 * against an anchor view. setUp starts StubServerProcess, because Audio323864 fetches remote
 * playlists as it opens. open() then delivers the host's queued work once after setup, so the rows
 * are filled before the checks.
 */
package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        StubServerProcess.ensureStarted();
        host = new Host();
    }

    private <A extends Activity> A open(Class<A> screen) throws Exception {
        A a = Robolectric.buildActivity(screen).setup().get();
        // One delivery after setup, so adapter contents loaded by the screen's work are laid out
        // before rows are read.
        host.deliver();
        return a;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // Reads a laid-out child view, so the row has to be on screen; getChildAt gives null
        // beyond the laid-out rows.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensFirstScreenWithTitleRowsAndControls() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // The first activity answering MAIN with the launcher category must be the first class
        // named in activity_000_classes.
        String launcher = host.app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(host.app.getResources().getStringArray(R.array.activity_000_classes)[0], launcher);

        Audio324075 a = open(Audio324075.class);
        assertEquals(a.getString(R.string.Audio324075_activity_title), a.getSupportActionBar().getTitle().toString());
        RecyclerView list = a.findViewById(R.id.recycler);
        // Three adapter items for Audio324075's three bundled tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.seekbar, R.id.track_title,
                R.id.indicator_shuffle, R.id.indicator_repeat})
            assertNotNull(a.findViewById(id));
    }

    @Test
    public void eachScreenListsItsTracksFromItsArrays() throws Exception {
        // Each screen's rows must match its own arrays, index by index.
        checkRows(open(Audio324075.class), R.array.Audio324075_track_titles, R.array.Audio324075_track_descriptions);
        checkRows(open(Audio324076.class), R.array.Audio324076_track_titles, R.array.Audio324076_track_descriptions);
        // Audio323864's list is expandable: its plain tracks stay, its playlists become their tracks.
        Audio323864 remote = open(Audio323864.class);
        RecyclerView list = remote.findViewById(R.id.recycler);
        // Only row 0 is checked, because the expanded rows that follow come from the fetched
        // playlists and not from the screen's arrays.
        assertEquals("Remote One", rowText(list, 0, R.id.title_text));
        assertEquals("A remote file", rowText(list, 0, R.id.description_text));
    }

    private static void checkRows(Activity a, int titles, int descriptions) {
        String[] t = a.getResources().getStringArray(titles);
        String[] d = a.getResources().getStringArray(descriptions);
        RecyclerView list = a.findViewById(R.id.recycler);
        // getChildCount counts laid-out views, not adapter items, so every row must fit on screen
        // for the counts to agree.
        assertEquals(t.length, list.getChildCount());
        for (int i = 0; i < t.length; i++) {
            assertEquals(t[i], rowText(list, i, R.id.title_text));
            assertEquals(d[i], rowText(list, i, R.id.description_text));
        }
    }

    @Test
    public void optionsMenuOpensTheOtherScreens() throws Exception {
        Audio324075 a = open(Audio324075.class);
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        MenuItem remote = null;
        MenuItem radio = null;
        for (int i = 0; i < menu.size(); i++) {
            CharSequence title = menu.getItem(i).getTitle();
            if (a.getString(R.string.Audio323864_activity_title).contentEquals(title))
                remote = menu.getItem(i);
            if (a.getString(R.string.Audio324076_activity_title).contentEquals(title))
                radio = menu.getItem(i);
            // A screen never offers a menu entry for itself.
            assertTrue(!a.getString(R.string.Audio324075_activity_title).contentEquals(title));
        }
        assertTrue(a.onOptionsItemSelected(remote));
        // getNextStartedActivity consumes the recorded intent, so the second check sees only the
        // second start.
        assertEquals(Audio323864.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.onOptionsItemSelected(radio));
        assertEquals(Audio324076.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aspectRatioImageViewScalesToItsAnchorKeepingTheRatio() {
        FrameLayout anchor = new FrameLayout(RuntimeEnvironment.getApplication());
        anchor.setId(R.id.recycler);
        // The anchor is never measured; its size comes only from the layout params, and ratios of
        // 0.5 give the cap the assertion below relies on.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.sizeAnchor, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build();
        AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The intrinsic 100x50 size is the only size the picture gives, and it sets the 2:1 ratio
        // kept in both cases.
        android.graphics.drawable.ColorDrawable picture = new android.graphics.drawable.ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 100; }
            @Override public int getIntrinsicHeight() { return 50; }
        };
        image.setImageDrawable(picture);
        anchor.addView(image);
        image.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // capped at 200x150 by the anchor; 2:1 picture -> 200x100
        assertEquals(200, image.getMeasuredWidth());
        assertEquals(100, image.getMeasuredHeight());

        // in a window, with no ancestor of the anchor's id, the picture fills the spec as without an anchor
        AspectRatioImageView unanchored = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        unanchored.setImageDrawable(picture);
        // setContentView places the view in a window whose ancestors have no view with the anchor
        // id, and within 1000x1000 AT_MOST the 2:1 picture measures 1000x500.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unanchored);
        unanchored.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(1000, unanchored.getMeasuredWidth());
        assertEquals(500, unanchored.getMeasuredHeight());
    }
}
