/*
 * Runs the app's launcher activity in Robolectric as a one-off demo. It starts the stub server,
 * finds the launcher activity through the package manager, and drives it through setup. It then
 * calls host.deliver, Host.idle(2000) and host.deliver again before reading any views. Finally it
 * prints the title, list rows, now-playing line and visible menu entries, and renders the decor
 * view to a PNG.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not a test): starts the stub server, opens the launcher screen in Robolectric,
 * prints what it holds and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServerProcess.ensureStarted();
        Host host = new Host();

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first launcher match; if none is declared it throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> screen = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the views are attached
        // and laid out.
        Activity a = Robolectric.buildActivity(screen).setup().get();
        host.deliver();
        Host.idle(2000);
        host.deliver();

        System.out.println("Screen:  " + screen.getSimpleName() + "  \"" + a.getTitle() + "\"");
        RecyclerView list = a.findViewById(R.id.recycler);
        // Prints only the rows the RecyclerView has laid out as children, not every playlist item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row " + i + ": " + text(row, R.id.title_text) + " | " + text(row, R.id.description_text));
        }
        System.out.println("Now playing: " + text(a.getWindow().getDecorView(), R.id.track_title)
                + "   " + text(a.getWindow().getDecorView(), R.id.time_current)
                + " / " + text(a.getWindow().getDecorView(), R.id.time_total));
        // A MenuBuilder gives onCreateOptionsMenu and onPrepareOptionsMenu a real menu to fill;
        // only visible items are listed.
        Menu menu = new MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        StringBuilder entries = new StringBuilder();
        for (int i = 0; menu != null && i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                entries.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        System.out.println("Options menu: " + entries);

        View root = a.getWindow().getDecorView();
        // Sized to the laid-out decor view. In NATIVE graphics mode Robolectric draws real pixels
        // into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Missing ids and views without text give "", so absent widgets print blank.
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }
}
