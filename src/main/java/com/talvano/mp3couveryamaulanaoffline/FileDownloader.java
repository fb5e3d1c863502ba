/*
 * Runs each download request on the IntentService's single worker thread. It streams the HTTP body
 * into a .part file and renames it to the target only when complete, so the target never holds a
 * partial file. Two static sets are shared between threads: onStartCommand on the main thread
 * marks a url pending when queued and cancelled when a cancel arrives. onHandleIntent checks the
 * cancelled set before connecting and between reads. Each outcome goes out through report, and the
 * url leaves both sets at the end, so a later request for it starts fresh.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The file is written to
 * TO_PATH.part and renamed when complete. Progress and outcome are broadcast as
 * FileDownloader.broadcast.DOWNLOADING (PROGRESS in percent, -1 when the length is unknown),
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with FROM_URI and TO_PATH. A
 * FileDownloader.action.CANCEL intent with FROM_URI cancels a queued or running download.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.talvano.mp3couveryamaulanaoffline.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    static final String EXTRA_PROGRESS = PREFIX + "extra.PROGRESS";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";

    /**
     * Urls queued or running; a cancel takes effect only for a url in this set.
     */
    private static final Set<String> pending = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Urls whose cancel has arrived; the worker thread reads it while the main thread writes,
     * hence concurrent sets.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent != null ? intent.getStringExtra(EXTRA_FROM_URI) : null;
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Marked here, on the main thread, so a running download sees it at once. The intent
            // still goes through the queue (where it does nothing) to keep the stop bookkeeping.
            if (fromUri != null && pending.contains(fromUri))
                cancelled.add(fromUri);
        } else if (fromUri != null) {
            // Added before the intent is queued, so a cancel sent while the request still waits is
            // recorded.
            pending.add(fromUri);
        }
        // The IntentService queues the intent for onHandleIntent and stops itself once its queue
        // is empty.
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents carry no work; their effect already happened in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            report("ERROR", intent, "Nothing to download", -1);
            return;
        }
        pending.add(fromUri);
        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // An existing file counts as downloaded unless the OVERWRITE extra is set, and then no
            // connection is made.
            if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
                report("DOWNLOADED", intent, null, 100);
                return;
            }
            // A request cancelled while it waited in the queue ends here, before any network
            // access.
            if (cancelled.contains(fromUri)) {
                report("CANCELLED", intent, null, -1);
                return;
            }
            report("DOWNLOADING", intent, null, 0);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, is reported as an error without writing a file.
            if (code < 200 || code >= 300) {
                report("ERROR", intent, "HTTP " + code + " for " + fromUri, -1);
                return;
            }
            String type = connection.getContentType();
            // Only the lowercased media type is compared: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", and a missing header becomes "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (!isAcceptable(type, intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES"))) {
                report("ERROR", intent, "Unacceptable content type " + type + " for " + fromUri, -1);
                return;
            }
            File folder = target.getAbsoluteFile().getParentFile();
            // The cache folder may not exist yet; mkdirs creates it along with its parents.
            if (folder != null)
                folder.mkdirs();
            long length = connection.getContentLengthLong();
            long done = 0;
            int lastPercent = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The cancelled set is checked after each read of up to 16 KiB, so a running
                    // download stops within one buffer.
                    if (cancelled.contains(fromUri))
                        break;
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: a 1,000,000 byte body reports 10 percent at 100,000 bytes and then
                    // every further 10 points; a jump from 9 to 25 reports 25 and the next report
                    // waits for 35.
                    int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent >= lastPercent + 10) {
                        lastPercent = percent;
                        report("DOWNLOADING", intent, null, percent);
                    }
                }
            }
            // A cancel during the transfer discards the .part file instead of renaming it.
            if (cancelled.contains(fromUri)) {
                temp.delete();
                report("CANCELLED", intent, null, -1);
                return;
            }
            // The old target is removed first because renameTo may not replace an existing file.
            if (target.exists())
                target.delete();
            if (!temp.renameTo(target))
                throw new IOException("Unable to write " + toPath);
            report("DOWNLOADED", intent, null, 100);
        } catch (IOException | RuntimeException e) {
            // Any failure also removes the .part file, so no partial download is left behind.
            temp.delete();
            report("ERROR", intent, "Unable to download " + fromUri + ": " + e.getMessage(), -1);
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared in every outcome, so a stale cancel cannot stop a later request for the same
            // url.
            pending.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /** A type is refused when it equals an unacceptable type or matches one ending in "/*". */
    private static boolean isAcceptable(String type, ArrayList<String> unacceptable) {
        if (unacceptable == null)
            return true;
        for (String bad : unacceptable) {
            if (bad == null)
                continue;
            bad = bad.trim().toLowerCase(Locale.US);
            if (type.equals(bad) || (bad.endsWith("/*") && type.startsWith(bad.substring(0, bad.length() - 1))))
                return false;
        }
        return true;
    }

    private void report(String what, Intent request, String error, int progress) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // The request's AUTOPLAY flag is echoed back, false when the request had none.
        intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        // The progress extra is left out when a finished state carries a negative progress, as
        // ERROR and CANCELLED do, but it is always present on DOWNLOADING.
        if (progress >= 0 || "DOWNLOADING".equals(what))
            intent.putExtra(EXTRA_PROGRESS, progress);
        if (error != null)
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", error);
        sendBroadcast(intent);
    }
}
