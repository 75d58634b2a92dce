/*
 * Mirrors the DownloadManager's downloads in a map keyed by each request's media Uri, so a
 * download can be found from an item's media address. The constructor registers its listener
 * before reading the stored index, so both stored downloads and later events land in the map.
 * download only enqueues a request, and its entry appears when the manager reports the change.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.AppLogger;

/** The downloads of the DownloadManager by media address, kept up to date from its events. */
public class DownloadTracker {
    private final DownloadManager downloadManager;
    /**
     * A concurrent map, so readers need no extra lock while events update it.
     */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
                // A later event for the same Uri replaces the earlier entry, so each address holds
                // its latest Download.
                downloads.put(download.request.uri, download);
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
            }
        });
        // try-with-resources closes the cursor. If the index can't be read, the failure is logged
        // and the map holds only what events add.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            AppLogger.logException(ex);
        }
    }

    public Download getDownload(Uri mediaUrl) {
        // null when nothing is known for that exact Uri.
        return downloads.get(mediaUrl);
    }

    public Map<Uri, Download> getDownloads() {
        // The live map, not a copy: it changes as events arrive.
        return downloads;
    }

    /**
     * Downloads the media file under the request id (the feed item id), keyed by its address. Feed enclosures are
     * single files, so the track choice that fragmentManager and renderersFactory serve for streams is not needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, Uri mediaUrl, String extension,
                         RenderersFactory renderersFactory) {
        // The address string is the custom cache key, and the title travels as UTF-8 request data.
        downloadManager.addDownload(new DownloadRequest.Builder(id, mediaUrl).setCustomCacheKey(mediaUrl.toString())
                .setData(Util.getUtf8Bytes(title)).build());
    }
}
