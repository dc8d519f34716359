package com.lantetor.navcastslibrary.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lantetor.navcastslibrary.services.MediaPlayerService;

/**
 * The player controls. Each control is a service intent with its own action, so the
 * PendingIntents stay distinct under one request code.
 */
public class PendingIntentHelper
{
    /**
     * Pauses while the state is playing and plays in any other state.
     */
    public static PendingIntent getPlayOrPauseIntent(Context context, int playbackState)
    {
        return getServiceIntent(context, playbackState == PlaybackStateCompat.STATE_PLAYING ?
                MediaPlayerService.ACTION_PAUSE : MediaPlayerService.ACTION_PLAY);
    }

    public static PendingIntent getSeekBackwardIntent(Context context)
    {
        return getServiceIntent(context, MediaPlayerService.ACTION_SEEK_BACKWARD);
    }

    public static PendingIntent getSeekForwardIntent(Context context)
    {
        return getServiceIntent(context, MediaPlayerService.ACTION_SEEK_FORWARD);
    }

    public static PendingIntent getStopServiceIntent(Context context)
    {
        return getServiceIntent(context, MediaPlayerService.ACTION_STOP_SERVICE);
    }

    /**
     * Brings the main screen to the front, carrying the playing episode's id (-1 for none).
     */
    public static PendingIntent getOpenMainActivityIntent(Context context, int currentId)
    {
        Intent intent = new Intent(context, ClassHelper.GetMainActivityClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MediaPlayerService.EXTRA_EPISODE_ID, currentId);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getServiceIntent(Context context, String action)
    {
        Intent intent = new Intent(context, MediaPlayerService.class).setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
