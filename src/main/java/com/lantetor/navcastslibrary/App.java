package com.lantetor.navcastslibrary;

import android.app.Application;
import android.content.Context;

import com.lantetor.navcastslibrary.services.SyncJobService;
import com.lantetor.navcastslibrary.utils.PodcastDBHelper;

/**
 * Holds the application context and the one database helper for code that has no context of its
 * own. Kotlin reads the fields (App.appContext, App.database), Java the getters.
 */
public class App extends Application {
    public static Context appContext;
    public static PodcastDBHelper database;

    /**
     * Both fields are set before anything else runs, since settings, storage and the sync job all
     * read them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        database = new PodcastDBHelper(appContext);
        // Schedules the background sync; startSync leaves an already pending job alone.
        SyncJobService.startSync();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static PodcastDBHelper getDatabase() {
        return database;
    }
}
