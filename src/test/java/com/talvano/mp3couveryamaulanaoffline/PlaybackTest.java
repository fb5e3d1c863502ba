package com.talvano.mp3couveryamaulanaoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @Test
    public void explore() throws Exception {
        Audio324075 a = Robolectric.buildActivity(Audio324075.class).setup().get();
        host.deliver();
        host.deliver();
        System.out.println("STATE " + host.audio.getState() + " item " + host.audio.getCurrentItem());
        RecyclerView list = a.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.deliver();
        System.out.println("STATE " + host.audio.getState() + " " + host.audio.getNowPlayingText());
        System.out.println("title " + ((TextView) a.findViewById(R.id.track_title)).getText()
            + " max " + ((SeekBar) a.findViewById(R.id.seekbar)).getMax()
            + " cur " + ((TextView) a.findViewById(R.id.time_current)).getText()
            + " tot " + ((TextView) a.findViewById(R.id.time_total)).getText()
            + " play " + a.findViewById(R.id.play).getVisibility() + " pause " + a.findViewById(R.id.pause).getVisibility());
    }
}
