/*
 * Static helpers that act for the user in the screen tests. Each action helper performs a click, a
 * menu choice or a context item on the screen, then calls host.run(), so callers check the result
 * only after that call. The reading helpers pull text from views, from the list's adapter and from
 * the latest dialog, and they read or write screen fields by reflection.
 */
package com.mivorio.dev936288.app1072780;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives a screen as a person would, with Host as the device: start it from the launcher, tap
 * rows, buttons and menu items, and read what it shows.
 */
final class Screens {
    private Screens() {
    }

    static <T extends Activity> ActivityController<T> launch(Host host, Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, screen);
        // setup() takes the activity through create, start and resume, and host.run() follows
        // before the controller is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        host.run();
        return controller;
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 on every call, because a RecyclerView
        // has no view holders for findViewHolderForAdapterPosition to return until it is laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static String row(Activity screen, int position) {
        // Reads the android.R.id.text1 view of the row at that adapter position.
        return ((TextView) list(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).getText().toString();
    }

    static void tapRow(Host host, Activity screen, int position) {
        list(screen).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    static void tap(Host host, Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    static void menu(Host host, Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    static void contextItem(Host host, Activity screen, int group, int position) {
        // The item's id is the position and its group is the given group; it goes straight to
        // onContextItemSelected as if chosen from a row's context menu. In the tests, the group
        // picks the action and the id picks the row.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    static String url(Activity screen, int position) {
        // Casts the adapter's item at that position to AudioItem and returns its url.
        return ((AudioItem) ((PlaylistAdapter) list(screen).getAdapter()).getItem(position)).url;
    }

    /** A field of the screen's track-info state, which each screen keeps package-private. */
    @SuppressWarnings("unchecked")
    static <V> V get(Object screen, String name) {
        try {
            // getDeclaredField looks only at the screen's own class, not its superclasses, so the
            // concrete screen must declare the field. A missing field fails the test as an
            // AssertionError.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (V) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object screen, String name, Object value) {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the screen's background tasks and shows what they post. */
    static void settle(Host host, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Runs at most 300 rounds of a 10 ms sleep, a main looper idle and host.run(), about three
        // seconds in all. It stops early once done is true and returns quietly if done never
        // becomes true.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            host.run();
        }
    }

    /** What tapping the playback notification starts. */
    static Intent notificationTap(Host host) {
        // Takes the content intent of the service's last foreground notification and returns the
        // intent saved in that PendingIntent.
        return shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
    }

    /** The text a view of the latest dialog shows. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
