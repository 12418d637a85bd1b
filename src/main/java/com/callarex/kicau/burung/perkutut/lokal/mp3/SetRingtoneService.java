package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (an
 * asset, or a remote file it downloads) into the shared folder for that type, registers the copy
 * with the media store and sets it as the default. Broadcasts RINGTONE_SET, or ERROR with
 * ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's folder; an asset lives at folder + "/" + uri when it is not empty. */
    public static final String EXTRA_AUDIO_FOLDER = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.callarex.kicau.burung.perkutut.lokal.mp3.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File download = new File(getCacheDir(), "ringtone.download");
        try {
            String directory = getDirectoryName(type);
            String name = Uri.parse(item.uri).getLastPathSegment();
            Uri uri;
            try (InputStream in = openAudio(item, folder, download)) {
                uri = save(in, directory, name, item.title, type);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(new Intent(ACTION_RINGTONE_SET));
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, e.getMessage()));
            broadcast(error);
        } finally {
            download.delete();
        }
    }

    /** The shared folder, under external storage, for sounds of the type. */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** The track's audio: its asset, or its remote file fetched into download first. */
    private InputStream openAudio(AudioItem item, String folder, File download) throws IOException {
        if (item.isLocalAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpDownloader.download(item.uri, download, "audio/*", Collections.singletonList("text/html"), null);
        return new FileInputStream(download);
    }

    /**
     * Writes the audio into the shared folder and registers it with the media store as a sound of
     * the type. From Android 10 apps reach shared storage only through the media store, which then
     * places the file itself; before that the file is written first and its path registered.
     */
    private Uri save(InputStream in, String directory, String name, String title, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = insert(resolver, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        return insert(resolver, values);
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException {
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("The media store refused " + values);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private void broadcast(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
