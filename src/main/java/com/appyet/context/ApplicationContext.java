/*
 * Creates the app's shared services once per process and exposes them as public fields, which
 * activities and fragments reach by casting getApplicationContext(). onCreate runs in dependency
 * order: the image library, the metadata from assets, the database seeded from it, and the
 * settings. Next come the managers that read the metadata or the database, with forumManager last.
 * Every activity started through this context gets a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DatabaseHelper;
import com.appyet.manager.AccountStore;
import com.appyet.manager.Analytics;
import com.appyet.manager.BannerController;
import com.appyet.manager.ForumManager;
import com.appyet.manager.ForumSession;
import com.appyet.manager.MediaManager;
import com.appyet.manager.MetadataRepository;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ScreenTracker;
import com.appyet.manager.SearchConfig;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.core.api.ForumRepository;

/** The application: creates and holds the app's services, and seeds the database from the metadata on first start. */
public class ApplicationContext extends Application {
    public DatabaseHelper database;
    public SettingsManager settings;
    public Metadata metadata;
    public MetadataRepository metadataRepository;
    public ModuleManager moduleManager;
    public ThemeManager themeManager;
    public SearchConfig searchConfig;
    public Analytics analytics;
    public ScreenTracker screenTracker;
    public BannerController bannerController;
    public SyncManager syncManager;
    public MediaManager mediaManager;
    public String feedUpdateAction;
    /**
     * One pool shared across lists, so their row views can be reused; releaseMemory empties it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** Purchase state: unpaid. Only a test's own call may set it. */
    public boolean isPremium;
    public Long playingFeedItemId;
    public int playingState;
    public ForumManager forumManager;
    public ForumRepository forumApi;
    public AccountStore accountStore;
    public ForumSession forumSession;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        // A missing or unreadable metadata file stops the start with IllegalStateException,
        // because everything after it needs the metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception e) {
            throw new IllegalStateException("assets/metadata.json cannot be read", e);
        }
        database = new DatabaseHelper(this);
        // Seeded before moduleManager reads modules; seed does nothing where modules already
        // exist.
        database.seed(metadata);
        settings = new SettingsManager(this);
        settings.initSettings();
        metadataRepository = new MetadataRepository(metadata, database);
        moduleManager = new ModuleManager(database);
        themeManager = new ThemeManager(metadata.MetadataSetting);
        searchConfig = new SearchConfig(metadata.MetadataSetting);
        analytics = new Analytics();
        screenTracker = new ScreenTracker(analytics);
        bannerController = new BannerController();
        // An action name unique to this package, built once at start.
        feedUpdateAction = getPackageName() + ".FEED_UPDATED";
        recycledViewPool = new RecyclerView.RecycledViewPool();
        syncManager = new SyncManager(this);
        mediaManager = new MediaManager(this);
        forumApi = new ForumRepository();
        accountStore = new AccountStore(this);
        forumSession = new ForumSession();
        // Created last, so every other field is already set when it receives this.
        forumManager = new ForumManager(this);
    }

    public int getRunningSyncCount() {
        return syncManager.getRunningCount();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The fragments start screens through the application, so each gets a task of its own. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // openUrl also goes through here.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void releaseMemory() {
        // Drops cached list rows and decoded images held in memory; both refill on demand.
        recycledViewPool.clear();
        Fresco.getImagePipeline().clearMemoryCaches();
    }
}
