/*
 * Base behaviour shared by the app's screens. onCreate lays out the screen through a subclass hook
 * and then configures or hides the support action bar. onPostCreate hands the theme colour to a
 * hook and queues the ad hook onto the decor view. Subclasses change behaviour by overriding the
 * small boolean and string getters, which the base reads during onCreate.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: an AppCompat activity with an action bar whose onCreate sets the
 * screen's layout through the setContentView() hook. Once the screen has run its own onCreate, it
 * gets the action bar's colour (onToolbarSwatchReady) and, a moment later, its ads
 * (onDelayedAdLoad).
 */
abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a parent screen to navigate up to is installed. */
    static class ParentChecker {
        /**
         * True when one of the screen's parent classes is an activity of this app; the parents
         * are looked up whatever the theme variant.
         */
        boolean isReachable(MivorioActivity activity, String variant) {
            PackageManager packageManager = activity.getPackageManager();
            // Tries each parent class name in turn and stops at the first one PackageManager can
            // resolve; an empty array gives false.
            for (String className : activity.getParentClassNamesArray()) {
                Intent parent = new Intent().setClassName(activity, className);
                if (packageManager.resolveActivity(parent, 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens this one navigates up to. */
    public String[] getParentClassNamesArray() {
        // Empty by default, so ParentChecker finds nothing to reach unless a screen overrides
        // this.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Read in onCreate to decide whether the action bar shows the up arrow; false unless a screen
     * overrides it.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(this);
        // Runs after super.onCreate and before getSupportActionBar() is checked below, so the bar
        // is read only once the screen's layout is in place.
        setContentView();
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The bar colour comes from the theme's colorPrimary, and -1 asks for the content colour
        // to be taken from the theme as well.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers the ad load until the main thread has finished the work
        // now queued for showing the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen that is closing before the posted runnable runs skips its ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Called once the action bar's colours are known: toolbarColor for the bar (-1 for none) and
     * contentColor for what is drawn on it (-1 to take it from the theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
    }

    /** Called after the screen is shown, for it to load its ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screen has inflated its menu; addItems is reserved for items the base would add. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Delegates to the platform's onCreateOptionsMenu(menu); inflater and addItems are not
        // used here, so subclasses do their own inflating.
        return super.onCreateOptionsMenu(menu);
    }
}
