/*
 * Saves the given episode's state when there is one, then broadcasts UPDATE_PODCASTS with that
 * episode, or null, as an extra.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.Intent;

import com.lantetor.navcastslibrary.model.Episode;

public class UpdateHelper
{
    public static final String UPDATE_PODCASTS = "com.lantetor.navcasts.UPDATE_PODCASTS";
    public static void UpdatePodcasts(Context context, Episode episode)
    {
        StorageUtil util = new StorageUtil(context);

        // updateEpisode does nothing for a null episode.
        util.updateEpisode(episode);

        Intent intent = new Intent(UPDATE_PODCASTS);
        intent.putExtra("com.lantetor.navcasts.episode", episode);
        context.sendBroadcast(intent);
    }
}
