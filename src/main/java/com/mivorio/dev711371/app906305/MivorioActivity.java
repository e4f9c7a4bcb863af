/*
 * Base activity for the app's screens, which fixes the order of setup. onCreate calls the
 * subclass's setContentView hook, then configures the support action bar, then schedules the ad
 * hook one second later on a handler that onDestroy cancels. onPostCreate reports the theme's
 * primary colour through onToolbarSwatchReady. Up navigation goes through ParentChecker, which
 * walks the subclass's declared parent class names and takes the first one that both loads and is
 * registered as an activity. The same lookup decides whether the Up arrow shows and where pressing
 * it goes.
 */
package com.mivorio.dev711371.app906305;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import unnamed.ThemeUtils;

/**
 * Base of the app's screens. It sets the screen's layout and action bar up, with an Up arrow only
 * when one of the screen's parent screens is part of the app, tells the screen the toolbar's
 * colour once its controls exist, and asks it for its ads a little after it starts.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * A Handler built without a looper binds to the constructing thread's looper, which for an
     * activity is the main thread, so the ad hook runs there.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the first of a screen's parent classes that is an activity of this app.
     */
    public static class ParentChecker {
        /**
         * The style argument names the Up navigation the caller uses; every parent in this app
         * is reached the same way, so it does not narrow the search.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Returns null for a screen outside this class hierarchy, or when none of its names
         * resolves.
         */
        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) return null;
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    // Both checks must pass: the class must load and the package manager must know
                    // it as an activity of this app. Either failure moves on to the next name, so
                    // the order of the array sets priority.
                    Class<?> parentClass = Class.forName(className);
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, parentClass), 0);
                    return parentClass;
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not part of this build; try the next one
                }
            }
            return null;
        }
    }

    protected boolean isParentReachable() {
        return ParentChecker.findParent(this) != null;
    }

    /**
     * The default is no parents, so a screen that does not override this gets no Up arrow, and
     * Home falls through to the default handling.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Sets the screen's layout. onCreate calls it before the action bar is set up, so the screen
     * finds its views right after super.onCreate.
     */
    protected void setContentView() {
    }

    /**
     * Called once the screen's views exist with the toolbar's colour, or -1 for none, and the
     * colour for the controls on it, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int color) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar disabled the bar is hidden rather than configured; with no action
            // bar at all, both steps are skipped.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posted once per creation, so a recreated screen schedules the ad hook again.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after onCreate has set the layout, so the hook can reach the
        // toolbar's views; the theme's colorPrimary is passed as the toolbar colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the callback keeps the ad hook from running on a destroyed screen that closes
        // within its first second.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(@StringRes int title) {
        setTitle(title);
    }

    /**
     * Finishes the screen's options menu. The menu is shown as it stands; includeSettings asks
     * for app-wide actions this build has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean includeSettings) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home item is handled here, and only when a parent resolves; any other case goes
        // to the default handling.
        Class<?> parentClass = item.getItemId() == android.R.id.home ? ParentChecker.findParent(this) : null;
        if (parentClass != null) {
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance forward and closes the
            // screens above it, instead of stacking a new copy; finish then closes this screen as
            // well.
            startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
