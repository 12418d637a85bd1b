/*
 * Robolectric tests of the row context menu, driven through Host. Before each test, a six-row
 * playlist is written to the playlist manager's file and the screen is launched. Rows 0 and 1 are
 * assets, one of them missing; row 2 is a live stream; rows 3 to 5 are mp3 files served locally. B
 * and C are held one byte short of done by the shared gate. Helpers long-press a row and tap a
 * menu item by its text. They then read the shown dialogs, toasts and each row's cache label,
 * joining fields with '|' so one assertion checks them all.
 */
package com.callarex.kicau.burung.perkutut.lokal.mp3;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The jobs of a row's context menu, opened by a long press on the screen started as the launcher
 * starts it, over a saved playlist whose remote tracks are served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp", shadows = Host.ManagedDialogs.class)
public class ContextMenuTest {
    /**
     * This is the cache file the screen uses. Its registered map is cleared before and after each
     * test.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * This is the extra-name prefix of the system's permission request intent.
     * answerStoragePermission reads NAMES from it and sends back NAMES and RESULTS.
     */
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_";
    private Host host = new Host();
    private Activity screen;
    private CacheTestSupport web;
    private String base;
    /**
     * volatile, because the server thread reads it while the test thread changes it between
     * requests.
     */
    private volatile String status = "";
    /**
     * Counts requests for the status page, to show that a page that could not be read is not
     * fetched again.
     */
    private final AtomicInteger statusAsks = new AtomicInteger();
    /**
     * volatile, because a test replaces the latch for a second round while server threads wait on
     * the current one.
     */
    private volatile CountDownLatch gate = new CountDownLatch(1);
    private final byte[] song = "ID3 a served song".getBytes();

    @Before
    public void start() throws Exception {
        AudioCacheService.putCacheMap(CACHE, null);
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web = new CacheTestSupport();
        web.server.createContext("/7.html", exchange -> {
            statusAsks.incrementAndGet();
            byte[] page = ("<html><body>" + status + "</body></html>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        Runnable held = () -> {
            try {
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
        };
        // base is the server's root URL, found by removing the path from the URL that serve
        // returned.
        base = web.serve("/a.mp3", "audio/mpeg", song, null).replace("/a.mp3", "");
        web.serve("/b.mp3", "audio/mpeg", song, held);
        web.serve("/c.mp3", "audio/mpeg", song, held);
        String[] uris = {"perkutut_gacor.wav", "missing.wav", base + "/live", base + "/a.mp3", base + "/b.mp3", base + "/c.mp3"};
        String[] titles = {"Gacor", "Missing", "Live", "A", "B", "C"};
        String[] types = {"AUDIO_FILE", "AUDIO_FILE", "LIVE_STREAM", "AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE"};
        // The titles array is passed for two arguments. The info dialog later shows the same text
        // as both title and description.
        Playlist playlist = new Playlist.PlaylistExpander(PlaylistManagerTest.ID, "").expand(uris, titles, titles, types).getPlaylist();
        // The playlist is written before launch, so the screen loads this saved playlist.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(PlaylistManagerTest.F, 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        screen = host.launch();
    }

    @After
    public void end() {
        // Opening the gate first lets any handler still waiting finish before the server stops.
        gate.countDown();
        host.end();
        web.server.stop(0);
        AudioCacheService.putCacheMap(CACHE, null);
        Audio574983_PlaylistManager.setCurrentPlaylist(null);
        // Resetting DataSource drops the file descriptor transform that a test may have installed.
        DataSource.reset();
    }

    /** Runs the app until done holds, while its background threads work. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // The loop sleeps before each idle so background threads can progress. It gives up after
        // about ten seconds, and the final assert then fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses the row, which opens its context menu; its items are the list's. */
    private ListView menu(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // must be on screen.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the item from the open menu, as a user taps it; false when the menu lacks it. */
    private boolean choose(ListView menu, String title) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Items are matched by their text. The test therefore depends on the menu's English
            // titles.
            if (title.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                host.idle();
                return true;
            }
        }
        // The menu is dismissed when it lacks the item, so the next step starts with no menu open.
        ShadowDialog.getLatestDialog().dismiss();
        return false;
    }

    private void pick(int row, String title) {
        assertTrue(title, choose(menu(row), title));
    }

    /** The info dialog's title, artist, album, stream status and description; "-" for a hidden one. */
    private String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            text.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        return text.toString();
    }

    /** The mode of the app's "modify system settings" access, which the user sets on the system's screen. */
    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // This sets the app-op mode for this app's uid and package, which is what the app checks
        // for the write-settings permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** Each row's cache state as shown; "-" for none. */
    private String states() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out children are counted, in screen order.
            TextView state = list.getChildAt(i).findViewById(R.id.row_cache_state);
            text.append(state.getVisibility() == View.VISIBLE ? state.getText() : "-").append('|');
        }
        return text.toString();
    }

    /** Asks for the row's info and returns what its dialog shows once the progress dialog is gone. */
    private String showInfo(int row) throws InterruptedException {
        // The context menu takes the next slot in the list of shown dialogs, so the progress
        // dialog is at shown + 1.
        int shown = ShadowDialog.getShownDialogs().size();
        pick(row, "Track info");
        // After the context menu, the progress dialog shows.
        Dialog progress = ShadowDialog.getShownDialogs().get(shown + 1);
        assertTrue(progress instanceof ProgressDialog);
        // The info is ready once the progress dialog is hidden and a newer dialog has replaced it
        // as the latest.
        until(() -> !progress.isShowing() && ShadowDialog.getLatestDialog() != progress);
        return info();
    }

    @Test
    public void infoOfALocalTrackShowsItsTagsAndOfAnAssetThatCannotBeOpenedThePlainInfo() throws Exception {
        // The retriever knows an asset by where it starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("perkutut_gacor.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Perkutut");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Lokal");
        asset.close();
        assertEquals("Gacor|Perkutut|Lokal|-|Gacor|", showInfo(0));
        // The missing asset yields no tags, so the artist and album fields are hidden and the
        // dialog shows only title and description.
        assertEquals("Missing|-|-|-|Missing|", showInfo(1));

        // The phone turns while the tags are read: the new screen reads them again, before its
        // saved playlist is loaded.
        CountDownLatch reading = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                reading.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            return "asset@" + offset;
        });
        pick(0, "Track info");
        // The landscape qualifier plus configurationChange makes the screen go through a
        // configuration change while the read is blocked. Releasing the latch afterwards lets the
        // read finish.
        RuntimeEnvironment.setQualifiers("+land");
        host.screen.configurationChange().visible();
        reading.countDown();
        until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Gacor|Perkutut|Lokal|-|Gacor|", info());
    }

    @Test
    public void infoOfALiveStreamShowsTheServerStatusAndAFailedPageIsNotAskedAgain() throws Exception {
        // The expected text puts "Dawn Song" under the title after a blank line. It puts 12 and 25
        // in the listeners line, 30 as the peak, 100 as the maximum and 128 as the bitrate.
        status = "12,1,30,100,25,128,Dawn Song";
        assertEquals("Live\n\nDawn Song|-|-|Server is online\nListeners: 12 of 25\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps|Live|", showInfo(2));
        status = "Not here";
        // A page not in that form gives the plain info. The third request, below, shows the same
        // result without asking the server.
        assertEquals("Live|-|-|-|Live|", showInfo(2));
        assertEquals("Live|-|-|-|Live|", showInfo(2));
        // Only two requests: the first page and the failed one.
        assertEquals(2, statusAsks.get());
    }

    /** The system's permission screen answers the app's request for storage access. */
    private void answerStoragePermission(int result) {
        // The request is an activity started for a result, and only the storage permission is
        // asked for.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PERMISSIONS + "NAMES");
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted only in the granted case, so the app's own check agrees
            // with the answer sent back.
            shadowOf(host.app).grantPermissions(names);
        }
        Intent answer = new Intent().putExtra(PERMISSIONS + "NAMES", names).putExtra(PERMISSIONS + "RESULTS", new int[] {result});
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, answer);
        host.idle();
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsAndStoragePermissionSteps() throws Exception {
        // Each round starts with the permission refused, so the app asks for it. After the first
        // visit to settings it is still refused, which ends the steps. After the second visit it
        // is allowed, which moves on to storage.
        for (int mode : new int[] {AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            allowWriteSettings(AppOpsManager.MODE_ERRORED);
            pick(0, "Set as ringtone");
            Dialog ask = ShadowDialog.getLatestDialog();
            assertEquals("To set sounds, this app needs permission to modify system settings.",
                    ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
            ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.idle();
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.getDataString());
            // The user allows it there, or not, and comes back; refused, the steps end.
            allowWriteSettings(mode);
            // The settings screen returns CANCELED either way. The app must decide by reading the
            // app-op mode, not the result code.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
            host.idle();
        }
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // A refused storage permission ends the steps: nothing more is started and no ringtone is
        // set.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // Write settings is still allowed from the loop, so this attempt goes straight to the
        // storage request.
        pick(0, "Set as ringtone");
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void soundsOfALiveStreamWithoutTelephonyOrStorageGiveTheirMessage() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is granted, and the live stream row still gets a refusal toast for the alarm
        // sound.
        pick(2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // The menu is opened before telephony is removed, so it still lists the ringtone item.
        // Tapping it gives the toast, while a menu opened afterwards lacks the item.
        ListView menu = menu(0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertTrue(choose(menu, "Set as ringtone"));
        assertEquals("This device has no telephony: unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(choose(menu(0), "Set as ringtone"));
        pick(0, "Set as alarm sound");
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);

        // With storage unmounted, the notification sound is refused with a toast and left unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, "Set as notification sound");
        assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheRowsTrack() throws Exception {
        pick(3, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text joins "Listening to", the row's title and its URL.
        assertEquals("Listening to A " + base + "/a.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void remoteTrackIsDownloadedPlayedFromItsFileResetDeletedAndItsDownloadCancelled() throws Exception {
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        String c = base + "/c.mp3";
        // The live stream row offers no Download item.
        assertFalse(choose(menu(2), "Download"));
        pick(3, "Download and play");
        File fileA = new File(host.cache.getItemPath(a));
        // The file at the cache path holds exactly the served bytes, and playback uses that file
        // rather than the stream.
        assertArrayEquals(song, Files.readAllBytes(fileA.toPath()));
        assertEquals(a, host.audio.getCurrentItem().uri);
        assertTrue(host.audio.isPlaying() && !host.audio.isStreaming());
        assertEquals("-|-|-|Downloaded|-|-|", states());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar is moved as if by the user, and a kept position is set. Both put the
        // position at 3000 or later.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        // A position the cache kept for the track.
        host.cache.setPlaybackPosition(a, 3000);
        host.idle();
        assertTrue(host.audio.getPosition() >= 3000);
        pick(3, "Play from the start");
        // Playing from the start resets both the player and the cache's kept position.
        assertTrue(host.audio.getPosition() < 1000);
        assertEquals(0, host.cache.getItem(a).position);

        pick(3, "Delete download");
        // Deletion finishes in the background, so the test polls until the file is gone and the
        // item is unpinned.
        until(() -> !fileA.exists() && !host.cache.getItem(a).pinned);
        assertEquals("-|-|-|-|-|-|", states());
        pick(3, "Download");
        assertTrue(fileA.exists() && host.cache.getItem(a).pinned);
        assertEquals("-|-|-|Downloaded|-|-|", states());

        // B downloads while C waits behind it; C, cancelled while queued, is not fetched.
        host.freeWorker = FileDownloader.class;
        pick(4, "Download");
        // B is held at the gate, so it shows Downloading… while C queued behind it shows Waiting
        // to download.
        until(() -> states().equals("-|-|-|Downloaded|Downloading…|-|"));
        pick(5, "Download");
        assertEquals("-|-|-|Downloaded|Downloading…|Waiting to download|", states());
        // A's file goes behind the app's back; when the screen comes back, the sync task has the
        // rows show what the cache holds.
        assertTrue(fileA.delete());
        // The screen is stopped and brought back. On return its row labels match the cache again,
        // so row 3 loses its Downloaded label.
        host.screen.pause().stop().restart().resume();
        until(() -> states().equals("-|-|-|-|Downloading…|Waiting to download|"));
        // C is cancelled while still queued, and then the gate opens. B finishes and is pinned,
        // while C ends CANCELLED without a file.
        pick(5, "Cancel download");
        gate.countDown();
        until(() -> host.cache.getItem(c).state == CacheItem.CacheState.CANCELLED && host.cache.getItem(b).pinned);
        assertFalse(new File(host.cache.getItemPath(c)).exists());
        assertEquals("-|-|-|-|Downloaded|-|", states());

        // A running download stops and leaves no file; the one queued behind it still arrives.
        gate = new CountDownLatch(1);
        pick(5, "Download");
        File fileC = new File(host.cache.getItemPath(c));
        until(() -> fileC.length() == song.length - 1);
        pick(3, "Download");
        // Cancelling C while it runs marks it CANCELLED at once. Once the gate opens, its partial
        // file is removed and A's download still completes.
        pick(5, "Cancel download");
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getItem(c).state);
        gate.countDown();
        until(() -> !fileC.exists() && host.cache.getItem(a).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(fileA.exists() && host.cache.getItem(a).pinned);
        until(() -> states().equals("-|-|-|Downloaded|Downloaded|-|"));

        // The next start of the app shows what its cache file holds, once the file is read.
        host.end();
        AudioCacheService.putCacheMap(CACHE, null);
        host = new Host();
        screen = host.launch();
        until(() -> states().equals("-|-|-|Downloaded|Downloaded|-|"));
    }
}
