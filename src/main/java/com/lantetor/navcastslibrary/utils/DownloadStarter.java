/*
 * Wraps a context and one episode so that start() can later send that episode to DownloadService
 * as a start command, from which the service queues it.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.Intent;

import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.services.DownloadService;

/**
 * Hands one episode to DownloadService, which queues it with its other downloads.
 */
public class DownloadStarter
{
    private final Context context;
    private final Episode episode;

    public DownloadStarter(Context context, Episode episode)
    {
        this.context = context;
        this.episode = episode;
    }

    public void start()
    {
        Intent download = new Intent(context, DownloadService.class);
        download.setAction(DownloadService.ACTION_START);
        // The episode travels under this key, the same key EpisodeScreenTest reads back from the
        // start intent it hands to DownloadService.
        download.putExtra("com.lantetor.navcasts.episode", episode);
        context.startService(download);
    }
}
