/*
 * Runs a podcast sync off the main thread for a hosting service. The constructor can first put the
 * service in the foreground with a low-importance notification, then starts a BackgroundSyncTask
 * on the thread pool if a network is reported. The task may start episode downloads, refreshes
 * each stored podcast's episodes and records the sync date, then takes the service out of the
 * foreground and, for a SyncJobService host, reports the job finished. The task, channel and
 * builder are static, so they are shared by every helper in the process.
 */
package com.lantetor.navcastslibrary.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.example.navcastslibrary.R;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.ClassHelper;
import com.lantetor.navcastslibrary.utils.DownloadStarter;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class BackgroundSyncHelper {
    /**
     * Holds the last task started by any helper, so destroy() on an older helper cancels the newer
     * task.
     */
    private static BackgroundSyncHelper.BackgroundSyncTask backgroundSyncTask;
    private Service service;
    private boolean syncing;
    private static final String NOTIFICATION_CHANNEL_ID = "NavCasts Background Sync";
    private static final int NOTIFICATION_ID = 784531315;
    private static NotificationCompat.Builder builder;
    private static NotificationChannel channel;

    public BackgroundSyncHelper(Service context, boolean createForegroundService) {
        service = context;

        if (createForegroundService) {
            createNotification();
        }

        // syncing is false on a fresh instance, so only the network check decides; without a
        // network no task runs and the foreground state lasts until destroy().
        if (!syncing && isNetworkAvailable()) {
            syncing = true;
            backgroundSyncTask = new BackgroundSyncHelper.BackgroundSyncTask(this);
            backgroundSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A null podcast list does nothing; an IllegalStateException thrown anywhere in the scan stops
     * it at that point and is only printed.
     */
    private static void checkForDownloads(Context context) {
        StorageUtil storage = new StorageUtil(context);
        try {
            ArrayList<Podcast> podcasts = storage.load();

            Cat.d("Starting download check");
            if (podcasts != null) {
                for (int i = 0; i < podcasts.size(); i++) {
                    ArrayList<Episode> episodes = podcasts.get(i).getEpisodesUnsorted();
                    for (int k = 0; k < episodes.size(); k++) {
                        Episode episode = episodes.get(k);
                        // Skip played episodes and those whose download status is 4 or 1
                        if (!episode.getPlayed() && episode.getDownloadStatus() != 4 && episode.getDownloadStatus() != 1) {
                            Cat.d("Found episode");
                            DownloadStarter downloadStarter = new DownloadStarter(context, episode);
                            downloadStarter.start();
                        }
                    }
                }
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void createNotification() {
        // Channels exist only on Android O and later; the static channel is registered once per
        // process and reused afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Background Sync", NotificationManager.IMPORTANCE_MIN);
                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                channel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }
        }

        Intent notificationIntent = new Intent(service, ClassHelper.GetMainActivityClass());
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Built on the first call only, so later calls post the same content again; setProgress(0,
        // 0, true) shows an indeterminate bar.
        if (builder == null) {
            builder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(service.getString(R.string.sync_title))
                    .setContentText(service.getString(R.string.sync_description))
                    .setOngoing(true)
                    .setColor(ContextCompat.getColor(service, R.color.vibrant))
                    .setProgress(0, 0, true)
                    .setSmallIcon(R.drawable.ic_sync_black_24dp);
        }

        service.startForeground(NOTIFICATION_ID, builder.build());
        Cat.d("Creating foreground notification");

    }

    /**
     * Treats any non-null active NetworkInfo as available without checking its connected state; a
     * missing ConnectivityManager gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null;
        }
        return false;
    }

    /**
     * cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
     * onPostExecute, so the job is not reported finished on this path.
     */
    public void destroy() {
        if (backgroundSyncTask != null) {
            backgroundSyncTask.cancel(true);
        }

        service.stopForeground(true);
    }

    private static class BackgroundSyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference lets the helper be collected while the task runs; once it is gone, both
         * callbacks do nothing.
         */
        private WeakReference<BackgroundSyncHelper> backgroundSyncHelperWeakReference;

        private BackgroundSyncTask(BackgroundSyncHelper backgroundSyncHelper) {
            backgroundSyncHelperWeakReference = new WeakReference<>(backgroundSyncHelper);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            Cat.d("Started background sync");
            BackgroundSyncHelper backgroundSyncHelper = backgroundSyncHelperWeakReference.get();
            if (backgroundSyncHelper != null) {
                boolean downloadEpisodes = SettingsUtil.GetAutoDownload(backgroundSyncHelper.service);
                // The download check runs before the refresh, so it sees the episodes as stored
                // before this sync updated them.
                if (downloadEpisodes) {
                    BackgroundSyncHelper.checkForDownloads(backgroundSyncHelper.service);
                } else {
                    Cat.d("Setting is off for download");
                }

                // The sync date is written only if loading and every updateEpisodes call finish
                // without an IllegalStateException; if the second of three podcasts throws, the
                // third is not refreshed and the date is unchanged.
                try {
                    StorageUtil storage = new StorageUtil(backgroundSyncHelper.service);
                    ArrayList<Podcast> podcasts = storage.load();
                    if (podcasts != null && podcasts.size() > 0) {
                        for (int i = 0; i < podcasts.size(); i++) {
                            podcasts.get(i).updateEpisodes(backgroundSyncHelper.service);
                            Cat.d("Loading episodes");
                        }
                    }
                    SettingsUtil.SetLastSyncDate(backgroundSyncHelper.service);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            BackgroundSyncHelper backgroundSyncHelper = backgroundSyncHelperWeakReference.get();
            if (backgroundSyncHelper != null) {
                // Compares the exact class, so a subclass of SyncJobService does not report; true
                // asks the scheduler to reschedule the job.
                if (backgroundSyncHelper.service.getClass() == SyncJobService.class) {
                    SyncJobService jobService = (SyncJobService) backgroundSyncHelper.service;
                    jobService.jobFinished(jobService.jobParameters, true);
                }
                backgroundSyncHelper.service.stopForeground(true);
            }
        }
    }
}
