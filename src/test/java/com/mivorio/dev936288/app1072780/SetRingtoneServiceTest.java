/*
 * Tests SetRingtoneService on its own. Each test starts the service with the extras a screen would
 * send and collects the local broadcasts it answers with. The receiver registered in setUp records
 * each answer's action without the shared prefix, so answers holds RINGTONE_SET or ERROR in the
 * order they arrive.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's action and extra names. The receiver drops this many
     * characters to leave the bare action.
     */
    private static final String P = "com.mivorio.dev936288.app1072780.SetRingtoneService.";

    private Application app;
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // The filter includes CATEGORY_DEFAULT so that broadcasts carrying that category still
        // match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Starts the service as a screen's context menu does. */
    private void set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Audio627909");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread. The main looper is then idled
        // so the local broadcasts it sent reach the receiver before the checks.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefault() throws Exception {
        AudioItem item = new AudioItem("Studio session", null, "track1.wav", AudioItem.Source.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Each type starts with no default and is checked right after its own request, so
            // answers entry i belongs to types entry i.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            set(item, types[i]);
            assertEquals("RINGTONE_SET", answers.get(i));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
                // The default uri must open to a full copy of the asset, 8094 bytes here.
                assertEquals(8094, copy.readAllBytes().length);
            }
        }
    }

    @Test
    public void anUnreadableFileIsAnError() {
        set(new AudioItem("Missing", null, "missing.wav", AudioItem.Source.ASSET), RingtoneManager.TYPE_RINGTONE);
        // An asset the service cannot read gives ERROR as the only answer and leaves the ringtone
        // default unset.
        assertEquals(List.of("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
