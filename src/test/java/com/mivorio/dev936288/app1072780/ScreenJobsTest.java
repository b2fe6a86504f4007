/*
 * Shared tests for every player screen, which JUnit runs once for each concrete subclass. Each
 * test drives the screen through Screens the way a user would, then checks the playback service
 * held by Host along with the views, toasts, dialogs and started intents. Subclasses name the
 * screen class and the titles of its first rows. setUp gives every test a fresh Host and a screen
 * started from the launcher. Tests that relaunch or recreate the screen put the new one in
 * controller, so tearDown always ends the latest screen.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs every player screen does, each tested through the screen as it is started from the
 * launcher, with Host as the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest<T extends MivorioActivity> {
    /** The screen under test and the titles of its first three rows: an asset, a live stream and a remote file. */
    abstract Class<T> screenClass();

    /**
     * Tests index this array by row position, so entry i must be the title of row i.
     */
    abstract String[] titles();

    /**
     * Reads the screen's showingTrackInfo field by reflection. The settle calls use this as their
     * done condition.
     */
    boolean showingTrackInfo() {
        return Screens.<Boolean>get(screen, "showingTrackInfo");
    }

    /**
     * These three are made fresh in setUp for each test. controller and screen are replaced
     * whenever a test relaunches or recreates the screen.
     */
    Host host;
    ActivityController<T> controller;
    T screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = Screens.launch(host, screenClass());
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // This ends whichever screen controller holds at that point, then closes the host.
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void tappingARowPlaysIt() {
        Screens.tapRow(host, screen, 0);
        assertTrue(host.audio.isPlaying());
        assertEquals(titles()[0], Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        // Screens.list lays the list out first, so that the view holder for position 0 exists; the
        // playing row must be marked activated.
        assertTrue(Screens.list(screen).findViewHolderForAdapterPosition(0).itemView.isActivated());
        // Tapping the foreground notification must reopen this same screen class with
        // fromNotification set to true.
        Intent open = Screens.notificationTap(host);
        assertEquals(screenClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        Screens.tapRow(host, screen, 0);
        // Three seconds of main looper time pass before the pause, which is why the position reads
        // 0:03 after play resumes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Screens.tap(host, screen, R.id.pause);
        assertTrue(host.audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int first = time.getVisibility();
        // Half a second later the time view's visibility must have flipped, showing that it blinks
        // while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
        Screens.tap(host, screen, R.id.play);
        assertTrue(host.audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:03", Screens.text(screen, R.id.time_current));
        // Leaving the screen while paused ends its blinking.
        Screens.tap(host, screen, R.id.pause);
        controller.pause().stop().destroy();
        int left = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int later = time.getVisibility();
        // The screen is relaunched before the assert so that tearDown has a live controller to
        // pause, stop and destroy, since the old one is already destroyed.
        controller = Screens.launch(host, screenClass());
        assertEquals(left, later);
    }

    @Test
    public void stopNextPreviousAndSeekDriveTheService() {
        Screens.tapRow(host, screen, 0);
        // Next moves to row 1, and prev brings the service's playlist back to index 0.
        Screens.tap(host, screen, R.id.next);
        assertEquals(titles()[1], Screens.text(screen, R.id.track_title));
        Screens.tap(host, screen, R.id.prev);
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser set to true, as a drag would do. A progress of 5000
        // becomes position 5000 ms, which shows as 0:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.run();
        assertEquals(5000, host.audio.getCurrentPosition());
        assertEquals("0:05", Screens.text(screen, R.id.time_current));
        Screens.menu(host, screen, R.id.stop);
        assertTrue(host.audio.isStopped());
        assertEquals("", Screens.text(screen, R.id.track_title));
        // After stop, the seek bar must be either disabled or back at 0.
        assertFalse(seekBar.isEnabled() && seekBar.getProgress() != 0);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreRemembered() {
        Screens.tapRow(host, screen, 0);
        Screens.tap(host, screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator moves from OFF to ONE_TRACK, and the menu item then sets
        // ALL_TRACKS directly.
        Screens.tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        Screens.menu(host, screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());

        controller.pause().stop().destroy();
        controller = Screens.launch(host, screenClass());
        // screen must be refreshed because the old instance is destroyed. The modes checked below
        // come from the service, so they outlive the screen.
        screen = controller.get();
        Screens.menu(host, screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        // From ALL_TRACKS, one more tap on the repeat indicator gives OFF.
        Screens.tap(host, screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        Screens.menu(host, screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Audio Player", share.getStringExtra(Intent.EXTRA_TEXT));
        // Context group 4 shares a single row, here row 1. Its text must start with that row's
        // title and end with its url.
        Screens.contextItem(host, screen, 4, 1);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to " + titles()[1]) && text.endsWith(Screens.url(screen, 1)));
    }

    @Test
    public void trackInfoForAStreamAnAssetAndARemoteFile() throws Exception {
        // Context group 6 asks for track info on a row, here the live stream. Its dialog shows the
        // title, a blank line and the stream's song text, together with the listener counts.
        Screens.contextItem(host, screen, 6, 1);
        // The info is fetched in the background, so settle polls until the dialog is showing.
        Screens.settle(host, this::showingTrackInfo);
        assertEquals(titles()[1] + "\n\nMorning news", Screens.dialogText(R.id.title_text));
        assertTrue(Screens.dialogText(R.id.shoutcast_text).contains("12 listeners (33 unique)"));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(2);

        // showingTrackInfo is reset by reflection before each new request. Without this, the next
        // settle would return at once on the old dialog.
        Screens.set(screen, "showingTrackInfo", false);
        Screens.contextItem(host, screen, 6, 0);
        Screens.settle(host, this::showingTrackInfo);
        assertEquals(titles()[0], Screens.dialogText(R.id.title_text));
        assertEquals("Bundled with the app", Screens.dialogText(R.id.description_text));

        String url = Screens.url(screen, 2);
        // Tags for the remote file are registered with the shadow retriever under that row's exact
        // url and empty headers.
        ShadowMediaMetadataRetriever.addMetadata(org.robolectric.shadows.util.DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Episode band");
        screen.removeDialog(2);
        Screens.set(screen, "showingTrackInfo", false);
        Screens.contextItem(host, screen, 6, 2);
        Screens.settle(host, this::showingTrackInfo);
        assertEquals("Episode band", Screens.dialogText(R.id.artist_text));
    }

    @Test
    public void aStreamWhoseStatusPageWasBadIsNotFetchedAgain() throws Exception {
        host.server.pages.put("/7.html", "<html>Server busy</html>");
        Screens.contextItem(host, screen, 6, 1);
        Screens.settle(host, this::showingTrackInfo);
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        Screens.set(screen, "showingTrackInfo", false);
        host.server.pages.put("/7.html", "<html><body>12,1,40,100,33,128,Morning news</body></html>");
        // The page now has valid fields, but the request is checked straight away with no settle.
        // The dialog must already be showing, and it must show no listener counts.
        Screens.contextItem(host, screen, 6, 1);
        // Shown blank at once, without a fetch.
        assertTrue(showingTrackInfo());
        assertFalse(Screens.dialogText(R.id.shoutcast_text).contains("listeners"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Screens.contextItem(host, screen, 6, 1);
        // The latest dialog right after the request is the progress dialog. Cancelling it must
        // stop the fetch, so no info dialog replaces it.
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // A condition that is never true makes settle run all 300 rounds of 10 ms, about three
        // seconds, which gives any leftover task time to post.
        Screens.settle(host, () -> false);
        assertFalse(showingTrackInfo());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void setAsAlarmAfterThePermissionSteps() {
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS is set to ignored and storage is denied, so setting an alarm through
        // context group 3 has to pass both permission steps.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.contextItem(host, screen, 3, 0);
        // First the system settings screen, to allow changing system settings.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings screen returns only after the mode has been set to allowed. That lets the
        // flow go on to the storage request, which uses request code 3.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        // Then the storage permission.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling onRequestPermissionsResult directly, with the same
        // request code 3.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsRingtone() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on row 1 asks to make the live stream the notification sound. It is refused with
        // a toast even though storage is granted.
        Screens.contextItem(host, screen, 2, 1);
        assertEquals("A live stream cannot be the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackToastsAsCoded() {
        Screens.menu(host, screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenRestoresItsStateAfterARotation() throws Exception {
        Screens.tapRow(host, screen, 0);
        Screens.contextItem(host, screen, 6, 0);
        Screens.settle(host, this::showingTrackInfo);
        // recreate rebuilds the activity as a rotation would. The new instance must bring back the
        // open track info and its trackInfoTitle, the playing title and the row text.
        controller.recreate();
        host.run();
        screen = controller.get();
        assertTrue(showingTrackInfo());
        assertEquals(titles()[0], Screens.<String>get(screen, "trackInfoTitle"));
        assertEquals(titles()[0], Screens.text(screen, R.id.track_title));
        assertEquals(titles()[0], Screens.row(screen, 0));
    }
}
