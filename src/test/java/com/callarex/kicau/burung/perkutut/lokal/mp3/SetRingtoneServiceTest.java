/*
 * Starts the ringtone service with an item and a sound type, as the system would, and waits for
 * its single broadcast. `set` registers the receiver, starts the service and returns the first
 * outcome, whether that is success or error. `assertSet` then follows the type's default sound uri
 * into the media store. It checks the row's folder, name, title, MIME type and type flags, and
 * that the file holds exactly the expected bytes. Sounds come from a bundled asset, from a local
 * HTTP server, or from a missing asset.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ringtone service started as Android starts it, its broadcasts read as the screen reads them. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extras alike are this prefix followed by a name.
     */
    private static final String PREFIX = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call registers a new receiver for both the success and the error action, then starts
     * the service with empty folder text and the given type. It returns whichever broadcast
     * arrives first.
     */
    private Intent set(String uri, int type) throws Exception {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Perkutut";
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "").putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created and given one start command with no flags and start id 1, as the
        // system would give it.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // The service works on its own thread; its broadcast arrives through the main looper.
        CacheTestSupport.waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The default sound of the type is a media-store row flagged as the type, its file in folder holding expected. */
    private void assertSet(Intent broadcast, int type, String folder, String name, byte[] expected, String flag) throws Exception {
        assertEquals(PREFIX + "RINGTONE_SET", broadcast.getAction());
        // The flag order matches the query's columns 3 to 6, so `flags[i]` is read at column `3 +
        // i`.
        String[] flags = {"is_ringtone", "is_notification", "is_alarm", "is_pending"};
        // The default uri stored for the type leads to the media-store row the service wrote.
        try (Cursor row = app.getContentResolver().query(getActualDefaultRingtoneUri(app, type),
                new String[] {"_data", "title", "mime_type", flags[0], flags[1], flags[2], flags[3], "_display_name"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // Four checks are joined into one string: the folder the file sits in, the display
            // name, the title taken from the item and the MIME type.
            assertEquals(folder + " " + name + " Perkutut audio/x-wav", file.getParentFile().getName() + " " + row.getString(7) + " "
                    + row.getString(1) + " " + row.getString(2));
            assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
            for (int i = 0; i < 4; i++) {
                // Only the flag for the requested type is 1. Every other flag, including the
                // pending flag, must be 0, so the row is not left pending.
                assertEquals(flags[i], flags[i].equals(flag) ? 1 : 0, row.getInt(3 + i));
            }
        }
    }

    @Test
    public void setsRingtoneFromAsset() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open("perkutut_gacor.wav")) {
            // The buffer is sized from `available()`, and the read must fill it in one call, so
            // the byte comparison covers the whole asset.
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        // An asset is copied under its own name into the ringtones folder.
        assertSet(set("perkutut_gacor.wav", TYPE_RINGTONE), TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "perkutut_gacor.wav", asset, "is_ringtone");
    }

    @Test
    public void setsNotificationFromServedFile() throws Exception {
        // The body is just labelled bytes, not a real WAV. The service must store them unchanged,
        // naming the file after the last part of the URL path.
        byte[] tone = "RIFF....WAVEfmt tone".getBytes("UTF-8");
        HttpServer server = TrackInfoTest.serve("/sounds/tone.wav", tone, "audio/x-wav");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/tone.wav";
        Intent broadcast = set(url, TYPE_NOTIFICATION);
        // The server can stop once the broadcast arrived, because the file has already been
        // written by then.
        server.stop(0);
        assertSet(broadcast, TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "tone.wav", tone, "is_notification");
    }

    @Test
    public void missingAssetGivesError() throws Exception {
        Intent broadcast = set("no_such_sound.wav", TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", broadcast.getAction());
        assertTrue(broadcast.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("no_such_sound.wav"));
        // A failed copy sets no default sound for the type.
        assertNull(getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }
}
