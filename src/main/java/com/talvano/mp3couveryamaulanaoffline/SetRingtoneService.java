/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the extras,
 * and setSound picks a source stream and a file name. Then store (Android 10 and later) or
 * storeAsFile (older versions) writes the audio and returns a media-store uri, which is made the
 * default sound and broadcast back. Any exception along the way, an invalid type included, becomes
 * an ERROR broadcast carrying its message, so callers learn the outcome only through broadcasts.
 * The name and MIME helpers are pure string functions that both storage paths share.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a playlist track as the ringtone, the notification sound or the alarm sound.
 *
 * Started by the screens with the extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's
 * asset folder) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * The track's audio (a bundled asset from the playlist folder, or a remote file fetched from its
 * url) is copied to the shared storage folder for that kind of sound (Ringtones, Notifications or
 * Alarms), registered with the media store and made the default of its type through
 * RingtoneManager. The outcome is broadcast as RINGTONE_SET (with RINGTONE_TYPE and RINGTONE_URI)
 * or ERROR (with RINGTONE_TYPE and the message in extra.ERROR_MESSAGE). The caller has already
 * checked the write-settings and storage permissions.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_URI";
    /**
     * Unlike the other extras, this key has no SetRingtoneService prefix, so receivers must use
     * this exact constant.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE";

    public static final String ACTION_RINGTONE_SET = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.talvano.mp3couveryamaulanaoffline.SetRingtoneService.ERROR";

    /**
     * Used for both the connect and the read of remote downloads, 30 seconds each. The read
     * timeout applies to each blocking read, not to the whole file.
     */
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent when the service is restarted after its process
        // went away; without extras there is nothing to do.
        if (intent == null) {
            return;
        }
        // The value is -1 when the extra is absent. That matches no RingtoneManager type, so
        // setSound rejects it and the error broadcast carries -1.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            Uri uri = setSound(intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Intent done = broadcast(ACTION_RINGTONE_SET, type);
            done.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            sendBroadcast(done);
        } catch (Exception e) {
            Intent error = broadcast(ACTION_ERROR, type);
            // Some exceptions carry no message; toString at least gives the class name.
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            sendBroadcast(error);
        }
    }

    /**
     * setPackage limits delivery to this app's receivers. Because the intent has the DEFAULT
     * category, a receiver's filter must also list that category to match.
     */
    private Intent broadcast(String action, int type) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    /**
     * Does the work and returns the media-store uri now set as the default sound; throws with a
     * message for the user on any failure.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Checked first, so an unsupported type fails before any stream is opened.
        String directory = directoryForType(type);
        if (directory == null) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        if (item == null || item.uri == null || item.uri.length() == 0) {
            throw new IOException(getString(R.string.error_could_not_get_selected_item));
        }
        // A live stream has no end to copy, so it is refused. A null streamType counts as not
        // live.
        if (item.streamType != null && item.streamType.isLiveStream()) {
            throw new IOException(getString(R.string.unable_to_set_live_stream, typeName(type)));
        }
        // Both storage paths write to shared external storage, so an unmounted volume fails early
        // with a message for the user.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException(getString(R.string.unable_to_set_no_external_storage, typeName(type)));
        }

        String name;
        String contentType = null;
        InputStream in;
        // Declared outside the branches so the finally block can disconnect it; it stays null for
        // assets and local files.
        HttpURLConnection connection = null;
        try {
            if (item.isAsset()) {
                // The asset is opened under the playlist folder when one is given: folder "tracks"
                // and uri "a.mp3" open "tracks/a.mp3". The stored name uses only the uri.
                String assetName = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                name = fileName(item.uri, null);
                in = getAssets().open(assetName);
            } else if (AudioItem.isHttp(item.uri)) {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // HttpURLConnection follows redirects only within the same protocol. An
                // http-to-https redirect therefore ends in a 3xx status and is rejected below.
                connection.setInstanceFollowRedirects(true);
                int status = connection.getResponseCode();
                // Only a 2xx status counts as success. A 404, for example, throws "HTTP 404 for
                // <uri>", which becomes the broadcast's error message.
                if (status < 200 || status >= 300) {
                    throw new IOException("HTTP " + status + " for " + item.uri);
                }
                contentType = connection.getContentType();
                name = fileName(item.uri, contentType);
                in = connection.getInputStream();
            } else {
                File source = new File(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
                name = fileName(source.getName(), null);
                in = new FileInputStream(source);
            }
            String mimeType = mimeTypeOf(name, contentType);
            // RELATIVE_PATH and IS_PENDING, which store relies on, exist from Android 10 (Q).
            // Older versions get a real file and a DATA path instead.
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? store(in, item, name, mimeType, type)
                    : storeAsFile(in, item, name, mimeType, type);
            // Reading the value back confirms that the setting took; a null read becomes an error
            // broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            if (RingtoneManager.getActualDefaultRingtoneUri(this, type) == null) {
                throw new IOException("Could not set the " + typeName(type));
            }
            return uri;
        } finally {
            // Runs on both success and failure. The input stream itself is closed by copy or by
            // the early exits in the store methods.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The values the media store keeps for the sound: title, artist, type and its sound kind.
     */
    private static ContentValues soundValues(AudioItem item, String name, String mimeType, int type) {
        ContentValues values = new ContentValues();
        // Falls back to the file name when the item has no title, so the system sound picker
        // always shows a label.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of the three kind flags is true, matching the requested type. IS_MUSIC is
        // false to keep the sound out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Android 10 and later: the media store creates the file in the shared folder for the type
     * (for example Alarms/) and the audio is written through it. An earlier copy of the same name
     * that this app stored there is overwritten.
     */
    private Uri store(InputStream in, AudioItem item, String name, String mimeType, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = directoryForType(type) + "/";

        // Looks for an earlier copy by folder and name, for example "Alarms/" and "b c.mp3".
        // Reusing it avoids a second entry for the same sound.
        Uri uri = find(resolver, collection, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, name});
        if (uri == null) {
            ContentValues values = soundValues(item, name, mimeType, type);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            // IS_PENDING 1 hides the new entry from other apps until its audio is fully written;
            // it is cleared at the end.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(collection, values);
            if (uri == null) {
                in.close();
                throw new IOException("Could not add " + name + " to the media store");
            }
        }
        // "wt" truncates, so a reused entry keeps none of its old, possibly longer, content.
        OutputStream out = resolver.openOutputStream(uri, "wt");
        if (out == null) {
            in.close();
            throw new IOException("Could not write " + name);
        }
        try {
            copy(in, out);
        } catch (IOException e) {
            // A failed copy removes the entry, even a reused earlier one, so no half-written sound
            // remains.
            resolver.delete(uri, null, null);
            throw e;
        }
        // Rewrites the metadata as well, so a reused entry takes the new title and kind flags.
        ContentValues values = soundValues(item, name, mimeType, type);
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Before Android 10: the audio is copied to the public folder for the type and the file is
     * registered with the media store, replacing an earlier entry for the same file.
     */
    private Uri storeAsFile(InputStream in, AudioItem item, String name, String mimeType, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryForType(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Could not create " + dir);
        }
        File file = new File(dir, name);
        try {
            // An existing file of that name is overwritten. On failure the partial file is
            // deleted.
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            file.delete();
            throw e;
        }

        ContentResolver resolver = getContentResolver();
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentValues values = soundValues(item, name, mimeType, type);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        // Matching by DATA path updates the entry left by an earlier copy instead of adding a
        // second one. The existing uri is returned.
        Uri existing = find(resolver, collection, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        if (existing != null) {
            resolver.update(existing, values, null, null);
            return existing;
        }
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("Could not add " + name + " to the media store");
        }
        return uri;
    }

    /**
     * The first media-store entry matching the selection, or null.
     */
    private static Uri find(ContentResolver resolver, Uri collection, String selection, String[] args) {
        Cursor cursor = null;
        try {
            // Only _ID is fetched. The result is the collection uri with that id appended, for
            // example .../audio/media/42.
            cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(collection, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // Without a readable media store there is nothing to reuse.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Writes exactly the n bytes read each time, because the last read usually fills only
            // part of the buffer.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The nested finally makes sure in is closed even when closing out throws.
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * The shared storage folder for a sound type, or null for any other type.
     */
    private static String directoryForType(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }

    /**
     * Any type other than ringtone or notification is named as the alarm sound. setSound calls
     * this only after the type has been validated.
     */
    private String typeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            return getString(R.string.alarm_sound);
        }
    }

    /**
     * The file name to store under: the last path segment of the uri (without query), made safe,
     * with an extension from the content type when it has none. "http://h/a/b%20c.mp3?x=1" gives
     * "b c.mp3".
     */
    private static String fileName(String uri, String contentType) {
        String name = uri;
        // Query and fragment are cut before the last segment is taken, so a '/' inside them cannot
        // select the wrong segment.
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        // Decoding happens after the split, so "a%3Ab.mp3" decodes to "a:b.mp3" and then becomes
        // "a_b.mp3". Characters illegal in file names, and control codes, all become '_'.
        name = Uri.decode(name).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        // An empty or hidden name gets a prefix: "" becomes "sound" and ".mp3" becomes
        // "sound.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "sound" + name;
        }
        // Only names with no dot at all get an extension. For assets and local files contentType
        // is null, so nothing is added.
        if (name.indexOf('.') < 0) {
            String extension = extensionOf(contentType);
            if (extension != null) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    private static String extensionOf(String contentType) {
        String mime = baseType(contentType);
        if (mime == null) {
            return null;
        }
        // The listed types are mapped directly. Others fall back to MimeTypeMap, which returns
        // null for unknown types.
        switch (mime) {
        case "audio/mpeg":
        case "audio/mp3":
            return "mp3";
        case "audio/ogg":
        case "application/ogg":
            return "ogg";
        case "audio/wav":
        case "audio/x-wav":
            return "wav";
        case "audio/mp4":
        case "audio/x-m4a":
            return "m4a";
        default:
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        }
    }

    /**
     * The audio MIME type of a file: from the server's content type when it names an audio type,
     * else from the file's extension, else audio/mpeg.
     */
    private static String mimeTypeOf(String name, String contentType) {
        String mime = baseType(contentType);
        // A server type is used only when it is audio or application/ogg. A text/html answer, for
        // example, falls through to the extension.
        if (mime != null && (mime.startsWith("audio/") || mime.equals("application/ogg"))) {
            return mime;
        }
        // With no dot, lastIndexOf gives -1, so the whole name becomes the "extension" and usually
        // ends in the audio/mpeg default.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
        case "mp3":
            return "audio/mpeg";
        case "ogg":
        case "oga":
            return "audio/ogg";
        case "wav":
            return "audio/x-wav";
        case "m4a":
        case "aac":
            return "audio/mp4";
        case "flac":
            return "audio/flac";
        case "mid":
        case "midi":
            return "audio/midi";
        case "amr":
            return "audio/amr";
        default:
            String guess = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // A non-audio guess is rejected as well, so the result is always an audio/ type or
            // application/ogg.
            return guess != null && guess.startsWith("audio/") ? guess : "audio/mpeg";
        }
    }

    private static String baseType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int cut = contentType.indexOf(';');
        // Drops parameters and case: "Audio/MPEG; charset=x" gives "audio/mpeg", and a blank type
        // gives null.
        String mime = (cut >= 0 ? contentType.substring(0, cut) : contentType).trim().toLowerCase(Locale.US);
        return mime.length() > 0 ? mime : null;
    }
}
