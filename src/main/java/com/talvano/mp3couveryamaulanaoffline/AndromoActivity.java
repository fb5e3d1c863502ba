/*
 * Gives each screen a shared skeleton around its subclass hooks. onCreate calls setContentLayout,
 * and setupToolbar sets the title and then calls applyColors(-1, -1). createOptionsMenu turns the
 * class names from getActivityClasses into menu entries that each carry an explicit intent.
 * onOptionsItemSelected starts whatever intent an item carries, so these entries need no id
 * handling. A subclass gets the entries only by calling createOptionsMenu from its own
 * onCreateOptionsMenu.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the Audio screens: sets the screen's layout and title, and adds to the options menu one entry
 * for each of the other screens of {@link #getActivityClasses()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether interstitial ads of a network are enabled; the network "none" shows none. */
    public static class InterstitialHelper {
        /**
         * Any non-null name other than "none" counts as enabled, and the context is not read.
         */
        public boolean isEnabled(Context context, String network) {
            return network != null && !"none".equals(network);
        }
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isFeatureEnabled();

    protected abstract void setContentLayout();

    /** Hook for the screen's colours; -1 means derived from the theme. */
    protected abstract void applyColors(int backgroundColor, int color);

    public void reloadAds() {
        AdManager.refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout();
    }

    protected void setupToolbar(int titleId) {
        setTitle(titleId);
        applyColors(-1, -1);
    }

    /** Ends onCreateOptionsMenu: one entry for each other screen, in the order of getActivityClasses(). */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        PackageManager pm = getPackageManager();
        for (int i = 0; i < classes.length; i++) {
            // The current screen is left out by comparing its runtime class name with each listed
            // name.
            if (classes[i].equals(getClass().getName()))
                continue;
            Intent intent = new Intent().setClassName(this, classes[i]);
            CharSequence label = classes[i];
            try {
                // The label comes from that activity's manifest entry. A class the package manager
                // does not know is left out of the menu altogether.
                label = pm.getActivityInfo(new ComponentName(this, classes[i]), 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Ids start at Menu.FIRST + 1000 and sort orders at CATEGORY_SECONDARY, both offset by
            // the list index, so the entries keep the list's order. For example, index 2 gets id
            // FIRST + 1002. Skipped indexes leave gaps but never clashes.
            menu.add(Menu.NONE, Menu.FIRST + 1000 + i, Menu.CATEGORY_SECONDARY + i, label).setIntent(intent);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only items that carry an intent, such as those added by createOptionsMenu, start an
        // activity. Anything else goes to the default handling.
        if (item.getIntent() != null) {
            startActivity(item.getIntent());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
