/*
 * Builds the media download stack once: a database provider shared by a SimpleCache in the app's
 * files and a DownloadManager fetching over HTTP, with a DownloadTracker on top. init only records
 * the context and releases any earlier stack; getSingle builds the stack lazily. Both are
 * synchronized, so two stacks are never built at once.
 */
package com.appyet.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/** The app's one ExoPlayer DownloadManager, keeping media in a SimpleCache in the app's files, and its tracker. */
public class ExoDownLoadManger {
    private static Context appContext;
    private static ExoDownLoadManger single;

    private final SimpleCache cache;
    private final DownloadManager downloadManager;
    private final DownloadTracker tracker;

    private ExoDownLoadManger(Context context) {
        ExoDatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        // NoOpCacheEvictor never removes content, so media stays until it is removed through the
        // manager.
        cache = new SimpleCache(new File(context.getFilesDir(), "downloads"), new NoOpCacheEvictor(), databaseProvider);
        downloadManager = new DownloadManager(context, databaseProvider, cache, new DefaultHttpDataSource.Factory());
        downloadManager.resumeDownloads();
        tracker = new DownloadTracker(downloadManager);
    }

    /** Names the application to download for; a new one (as in each test) gets a new manager on first use. */
    public static synchronized void init(Context context) {
        if (single != null) {
            // The cache must be released before another SimpleCache can open the same folder,
            // which the next getSingle does.
            single.downloadManager.release();
            single.cache.release();
            single = null;
        }
        appContext = context;
    }

    public static synchronized ExoDownLoadManger getSingle() {
        // Stays null until init has given a context.
        if (single == null && appContext != null) {
            single = new ExoDownLoadManger(appContext);
        }
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return tracker;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
