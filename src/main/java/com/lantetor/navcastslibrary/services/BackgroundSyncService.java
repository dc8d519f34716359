package com.lantetor.navcastslibrary.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

import net.vrallev.android.cat.Cat;

public class BackgroundSyncService extends Service {

    private BackgroundSyncHelper backgroundSyncHelper;

    public BackgroundSyncService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Cat.d("Starting background sync");
        if (backgroundSyncHelper != null) {
            backgroundSyncHelper.destroy();
        }
        backgroundSyncHelper = new BackgroundSyncHelper(this, true);
        // If the system kills the service it is recreated, possibly with a null intent. Each start
        // command destroys and replaces the previous helper.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Null if no start command ever arrived.
        if (backgroundSyncHelper != null) {
            backgroundSyncHelper.destroy();
        }
    }
}
