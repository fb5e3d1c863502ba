/*
 * Android service that owns the in-memory audio cache map, starts downloads, deletes cached files,
 * and saves or loads the map through separate saver and loader services. Clients bind to it, or
 * send action intents to onStartCommand, and call download, cancelDownload, deleteItem or
 * setPendingFile. Work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader by
 * startService, and their results return as broadcasts caught by the three inner receivers
 * registered in onCreate. Those receivers update item state in the cache and rebroadcast outcomes
 * under the AudioCache action names. Switching files saves the current map first, then loads the
 * pending file once that save ends, whether it succeeded, was cancelled or failed.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHolder by delegating each call to the current cache field, so a bound client can
 * use the service as the cache itself while the delegate is swapped underneath by a completed
 * load.
 */
public class AudioCacheService extends Service implements CacheHolder {

    /**
     * Handles replies from FileDownloader. Each branch acts only when FROM_URI is non-empty and
     * already a key in the current cache, so replies for keys absent from the map, for example
     * after a different file was loaded, are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    Intent notificationIntent = new Intent();
                    // Rebroadcast under the AudioCache action with the same FROM_URI and TO_PATH
                    // extras, so clients only need to listen to this service's action names.
                    notificationIntent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.DOWNLOADING");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", fromUri);
                    notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH", toPath);
                    sendBroadcast(notificationIntent);
                }
            }
            if ("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH");
                    // The downloaded flag is set before the status becomes DOWNLOADED, so a
                    // listener reacting to that status change already sees the item as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                    // AUTOPLAY is copied from the downloader's reply onto the rebroadcast and
                    // defaults to false when the reply lacks it.
                    boolean autoplay = intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", false);
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.DOWNLOADED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", fromUri);
                    notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH", toPath);
                    notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(notificationIntent);
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    // A cancellation only updates the item's status; this receiver sends no
                    // AudioCache broadcast for it.
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String error = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE");
                    // With a non-empty message the error is relayed with FILE set to the URI;
                    // otherwise broadcastError sends a generic error whose FILE is empty.
                    if (error != null && error.length() > 0) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.ERROR");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE", error);
                        notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILE", fromUri);
                        sendBroadcast(notificationIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A reply is used only if its FILENAME equals
     * loadingFileName, so results of a load superseded by a later loadCache call for another name
     * are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                // On success the loaded map replaces the cache field wholesale and becomes the
                // current file; the earlier map is dropped without this receiver saving it.
                cacheFileName = filename;
                cache = (AudioCacheMap) intent.getParcelableExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUDIO_CACHE");
                if (filename.equals(pendingLoadFile)) {
                    pendingLoadFile = "";
                }
                // The loaded map is a different object from the one onCreate wired, so the same
                // forwarding listener is attached again; without it, status changes on the new map
                // would produce no STATUS_CHANGE broadcasts or client callbacks.
                cache.setListener(new CacheListener() {
                    @Override
                    public void onStatusChanged(String fromUri, CacheItem.CacheItemStatus newStatus) {
                        broadcastStatus(fromUri, newStatus);
                        if (listener != null) {
                            listener.onStatusChanged(fromUri, newStatus);
                        }
                    }
                });
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.LOADED");
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME", filename);
                sendBroadcast(notificationIntent);

                // Clearing loadingFileName lets a later loadCache of the same name run again,
                // since loadCache skips a name equal to it.
                isLoading = false;
                loadingFileName = "";
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                // A cancelled or failed load leaves the current cache and cacheFileName unchanged.
                broadcastCancelled(filename);

                isLoading = false;
                loadingFileName = "";
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                broadcastError();

                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver, matched against savingFileName. All three outcomes end
     * the save and then start any pending load, so a cancelled or failed save still lets the
     * requested file load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.SAVED");
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME", filename);
                sendBroadcast(notificationIntent);

                isSaving = false;
                savingFileName = "";

                // Example: with cacheFileName "a.dat", setPendingFile("b.dat") stores "b.dat" and
                // saves "a.dat"; this SAVED reply for "a.dat" calls loadCache("b.dat"), and the
                // LOADED reply for "b.dat" then makes it the current cache.
                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    // loadCache already clears pendingLoadFile when the names match; this reset
                    // also covers loadCache returning early, such as when that name is already
                    // loading.
                    pendingLoadFile = "";
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastCancelled(filename);

                isSaving = false;
                savingFileName = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
                return;
            }
            if ("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                broadcastError();

                isSaving = false;
                savingFileName = "";

                if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                    loadCache(pendingLoadFile);
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Created and registered once in onCreate and unregistered in onDestroy; a null field means
     * the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private final Handler handler = new Handler();

    private boolean isSaving;
    /**
     * Names the file a save was started for; saveCache refuses a second save under the same name,
     * and the saver receiver ignores replies for any other name. Reset to empty when the save
     * ends.
     */
    private String savingFileName;

    private boolean isLoading;
    /**
     * Names the file a load was started for; loadCache skips a repeat of this name and the loader
     * receiver ignores replies for any other. Reset to empty when the load ends.
     */
    private String loadingFileName;

    /**
     * Delegate behind every CacheHolder call. Replaced when a load completes and set to null in
     * onDestroy, which is why each wrapper below checks it.
     */
    private CacheHolder cache;
    /**
     * Only a completed load sets this, so it stays empty until then, and onDestroy's saveCache
     * does nothing while it is empty.
     */
    private String cacheFileName = "";
    /**
     * File waiting to be loaded once the current save ends; empty means none is waiting.
     */
    private String pendingLoadFile = "";

    /**
     * Single client listener; setListener replaces any previous one, and the cache's forwarding
     * listener calls it after broadcasting.
     */
    private CacheListener listener;

    /**
     * A map exists from construction so calls made before onCreate still reach a cache; onCreate
     * replaces it only if it is null or the EMPTY_CACHE instance.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /**
     * Sends the map to AudioCacheSaver in the intent and records the name so the saver receiver
     * can match the reply. A null or empty name and a null cache are ignored, as is a second
     * request for a name already being saved.
     */
    private void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(savingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast relies on the delegate being an AudioCacheMap, which is the only type the
        // constructor, onCreate and the loader receiver assign.
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME", filename);

        isSaving = true;
        savingFileName = filename;

        startService(intent);
    }

    /**
     * Like the other CacheHolder wrappers below, forwards to the delegate and falls back to a
     * neutral value, here CacheItem.empty(), when the cache is null after onDestroy.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        if (cache != null)
            return cache.getCacheFolder();
        else
            return "";
    }

    /**
     * The client listener is kept on the service, not on the map, so it survives the map being
     * replaced by a load.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Setters on a null cache are silently dropped rather than failing.
        if (cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setItemStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setItemStatus(key, progress, status);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setPath(String key, String path) {
        if (cache != null)
            cache.setPath(key, path);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(key, downloaded);
    }

    /**
     * Returns true when the item is already on disk, after broadcasting ALREADY_IN_CACHE, or when
     * a request was handed to FileDownloader; returns false for a null cache, an empty URL, or
     * when CachePreferences forbids downloads. A started download reports back later through
     * FileDownloaderReceiver.
     */
    public final boolean download(String fromUrl, boolean redownload, boolean autoplay) {
        if (cache == null || fromUrl == null || fromUrl.length() <= 0)
            return false;

        // Without redownload, a cached entry is used only if its file still exists; an entry whose
        // file is gone falls through and is downloaded again to a new path.
        if (!redownload && cache.isCached(fromUrl)) {
            String toPath = cache.getFilePath(fromUrl);
            File file = new File(toPath);
            if (file.exists()) {
                // The item becomes READY, and the broadcast gives the client the existing path and
                // the autoplay flag without any download.
                cache.setStatus(fromUrl, CacheItem.CacheItemStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", fromUrl);
                intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH", toPath);
                intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // This check comes after the cached case, so an item already on disk is still reported
        // while downloads are disabled.
        if (!CachePreferences.canDownload())
            return false;

        // QUEUED marks the item until the downloader's DOWNLOADING reply arrives; cancelDownload
        // does nothing for items in this state.
        cache.setStatus(fromUrl, CacheItem.CacheItemStatus.QUEUED);

        File cacheFolder = new File(cache.getCacheFolder());
        cacheFolder.mkdirs();
        // A new path from getNewPath is recorded on the entry before the request is built, and
        // TO_PATH below is read back from the entry.
        String filePath = cache.getNewPath(fromUrl);
        cache.setPath(fromUrl, filePath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH", cache.getFilePath(fromUrl));
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", autoplay);
        // OVERWRITE sent to the downloader is false regardless of redownload; redownload only
        // decides whether the cached shortcut above is skipped.
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.OVERWRITE", false);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        intent.putStringArrayListExtra("com.talvano.mp3couveryamaulanaoffline.extra.UNACCEPTABLE_MIME_TYPES", types);
        startService(intent);

        return true;
    }

    @Override
    public final boolean hasItem(String fromUri) {
        if (cache != null)
            return cache.hasItem(fromUri);
        else
            return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cache != null)
            return cache.isCached(fromUri);
        else
            return false;
    }

    @Override
    public final CacheItem.CacheItemStatus getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        else
            return CacheItem.CacheItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        else
            return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cache != null)
            return cache.getTempPath(fromUri);
        else
            return "";
    }

    @Override
    public final String getNewPath(String fromUri) {
        if (cache != null)
            return cache.getNewPath(fromUri);
        else
            return "";
    }

    /**
     * Starts AudioCacheLoader for the named file; the result comes back through
     * AudioCacheLoaderReceiver. Ignored for a null or empty name, a null cache, or a name already
     * loading.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null)
            return;
        if (filename.equals(loadingFileName))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME", filename);

        isLoading = true;
        loadingFileName = filename;

        startService(intent);

        // A pending load that starts here is no longer pending, so the saver receiver will not
        // start it a second time.
        if (filename.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    // Saves the current cache first when another file is requested; the pending file is loaded once saving ends
    public final void setPendingFile(String filename) {
        // filename must be non-null; an empty name is ignored.
        if (filename.length() <= 0)
            return;
        // With no current file there is nothing to save first, so the load starts at once.
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(filename);
            return;
        }
        if (!filename.equals(cacheFileName)) {
            pendingLoadFile = filename;
            saveCache(cacheFileName);
        } else {
            // Requesting the current file clears any pending request, so a save still in flight
            // ends without loading another file.
            pendingLoadFile = "";
        }
    }

    /**
     * Only a DOWNLOADING item is cancelled, by sending the CANCEL action to FileDownloader; QUEUED
     * and every other status return with no effect. The downloader's CANCELLED reply then sets the
     * item's status.
     */
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheItemStatus status = cache.getStatus(key);
        if (status == CacheItem.CacheItemStatus.QUEUED)
            return; // in queue
        if (status == CacheItem.CacheItemStatus.DOWNLOADING) {
            Intent intent = new Intent("com.talvano.mp3couveryamaulanaoffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", key);
            startService(intent);
        }
    }

    /**
     * Returns false for a null cache, an empty key, disabled downloads, or an item not cached.
     * Returns true when no path is recorded (nothing is done), when the file is already missing
     * (entry reset at once), or when an asynchronous delete was started, whose real outcome
     * arrives as a DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return false;
        if (!CachePreferences.canDownload())
            return false;
        if (!cache.isCached(key))
            return false;
        String file = cache.getFilePath(key);
        if (file == null || file.length() <= 0)
            return true;
        File mediaFile = new File(file);
        if (!mediaFile.exists()) {
            cache.setDownloaded(key, false);
            cache.setStatus(key, CacheItem.CacheItemStatus.READY);
            return true;
        }

        // The file is deleted off the calling thread, and the entry is reset only if the delete
        // succeeded. The service's own setters are used, as the cache is gone once it is destroyed.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    setDownloaded(key, false);
                    setStatus(key, CacheItem.CacheItemStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.DELETED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI", key);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.TO_PATH", file);
                    sendBroadcast(intent);
                } else {
                    // The failure message is formatted from a string resource with the file path.
                    String error = getString(R.string.unable_to_delete_file, file);

                    Intent intent = new Intent();
                    intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.ERROR_MESSAGE", error);
                    intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILE", key);
                    sendBroadcast(intent);
                }
            }
        }).execute(file);

        return true;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a reply carries no
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name string, with FILE set to the item key.
     */
    final void broadcastStatus(String key, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.STATUS", status.name());
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILE", key);
        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled loads and cancelled saves; the broadcast carries only the file name,
     * not which kind of operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.talvano.mp3couveryamaulanaoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        CachePreferences.init(this);
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }
        // Every status change on the map is broadcast as STATUS_CHANGE and then passed to the
        // client listener, which is read at call time, so a listener set later still receives
        // changes.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheItemStatus newStatus) {
                broadcastStatus(fromUri, newStatus);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, newStatus);
                }
            }
        });

        // Each receiver is registered only while its field is null, so a second onCreate does not
        // register twice; registering the saver and loader also clears their in-flight state.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);

                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.talvano.mp3couveryamaulanaoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);

                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 receivers are registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
     * apps are not delivered to them; older releases use the overload without that flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so the reply to the save started below never reaches
        // this instance.
        if (downloaderReceiver != null) {
            this.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            this.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            this.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            isLoading = false;
            loadingFileName = "";
        }
        // The save runs while cache is still set, because saveCache returns early on a null cache;
        // savingFileName was just cleared above, so the save is not skipped as a duplicate. With
        // no file loaded, cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);

        if (cache != null) {
            // The listener is detached before the field is dropped, so the map object stops
            // calling back into the destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches action intents. Every branch returns START_NOT_STICKY, so the system does not
     * recreate the service after killing it unless new start requests are pending; START and
     * SET_ITEM only start the service, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.START"))
            return START_NOT_STICKY;
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
            // missing or empty.
            if (filename == null || filename.length() == 0)
                filename = "com.talvano.mp3couveryamaulanaoffline_cache.dat";

            saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FILENAME");

            if (filename == null || filename.length() == 0)
                filename = "com.talvano.mp3couveryamaulanaoffline_cache.dat";

            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
            // The OVERWRITE extra on this request becomes download's redownload argument.
            boolean redownload = intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.talvano.mp3couveryamaulanaoffline.extra.AUTOPLAY", false);
            // The result of download is discarded; when it returns false nothing is broadcast, so
            // the caller gets no reply.
            download(fromUri, redownload, autoplay);
            return START_NOT_STICKY;
        }
        if (action.equals("com.talvano.mp3couveryamaulanaoffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.talvano.mp3couveryamaulanaoffline.extra.FROM_URI");
            // The outcome reaches clients only through the broadcasts deleteItem sends, and a
            // false return sends none.
            deleteItem(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
}
