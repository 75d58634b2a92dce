/*
 * Runs the article media downloads through the shared ExoDownLoadManger singleton and shows or
 * hides the mini player view that the activity hands over. Each download action first looks up the
 * download by the article's media URL, then changes it through the singleton's DownloadManager by
 * its request id. An article with no download is left alone. The constructor initialises the
 * singleton, so a MediaManager must exist before any getSingle() call made from here. Mini player
 * calls do nothing until attach() has supplied the view.
 */
package com.appyet.manager;

import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;

/** The media of articles: their downloads (pause, resume, delete) and the activity's mini player. */
public class MediaManager {
    /**
     * Any non-zero stop reason keeps the ExoPlayer DownloadManager from running that download.
     * Resuming sets STOP_REASON_NONE (0) again.
     */
    private static final int STOP_REASON_PAUSED = 1;
    private final ApplicationContext app;
    private View miniPlayer;

    public MediaManager(ApplicationContext app) {
        this.app = app;
        // getDownload() and manager() both go through getSingle(), which depends on this init
        // having run.
        ExoDownLoadManger.init(app);
    }

    /** MainActivity hands over its mini player view (in bottom_sheet_frame). */
    public void attach(View view) {
        // The view is only kept here. Until this call, hideMiniPlayer and showMiniPlayer are
        // no-ops.
        miniPlayer = view;
    }

    public void deleteMedia(FeedItem item) {
        // The download is found by the item's media URL. Null means this article was never queued,
        // and then nothing is removed.
        Download d = getDownload(item);
        if (d != null) {
            manager().removeDownload(d.request.id);
        }
    }

    public void pauseMedia(FeedItem item) {
        Download d = getDownload(item);
        if (d != null) {
            // The download keeps its data and only stops running, so resumeMedia can carry on from
            // there.
            manager().setStopReason(d.request.id, STOP_REASON_PAUSED);
        }
    }

    public void resumeMedia(FeedItem item) {
        Download d = getDownload(item);
        if (d != null) {
            manager().setStopReason(d.request.id, Download.STOP_REASON_NONE);
        }
    }

    public void hideMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    /** Shows the mini player again while an article plays. */
    public void showMiniPlayer() {
        // Without a playing item (playingFeedItemId null) the player stays hidden even after a
        // scroll asks to show it.
        if (miniPlayer != null && app.playingFeedItemId != null) {
            miniPlayer.setVisibility(View.VISIBLE);
        }
    }

    private Download getDownload(FeedItem item) {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(item.getMediaUrl());
    }

    private DownloadManager manager() {
        return ExoDownLoadManger.getSingle().getDownloadManager();
    }
}
