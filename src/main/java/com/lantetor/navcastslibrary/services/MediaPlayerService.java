package com.lantetor.navcastslibrary.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.lantetor.navcastslibrary.media.MediaNotificationManager;
import com.lantetor.navcastslibrary.media.MediaPlayerState;
import com.lantetor.navcastslibrary.media.ProgressUpdateListener;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.PodcastLibrary;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.TimeStringHelper;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays one episode at a time, from its downloaded file when it is downloaded and otherwise from
 * its url, then the playlist the app sends. Every state change goes to the media session, which
 * MediaNotificationManager follows to show, update and remove the notification.
 */
public class MediaPlayerService extends MediaBrowserServiceCompat {

    public static final String ACTION_START_EPISODE = "com.lantetor.navcasts.start_episode";
    public static final String ACTION_ADD_EPISODE = "com.lantetor.navcasts.add_episode";
    public static final String ACTION_PLAY = "com.lantetor.navcasts.play";
    public static final String ACTION_PAUSE = "com.lantetor.navcasts.pause";
    public static final String ACTION_SEEK_BACKWARD = "com.lantetor.navcasts.seek_backward";
    public static final String ACTION_SEEK_FORWARD = "com.lantetor.navcasts.seek_forward";
    public static final String ACTION_STOP_SERVICE = "com.lantetor.navcasts.stop_service";
    public static final String EXTRA_EPISODE = "com.lantetor.navcasts.episode";
    public static final String EXTRA_EPISODES = "com.lantetor.navcasts.episodes";
    public static final String EXTRA_EPISODE_ID = "com.lantetor.navcasts.episode_id";

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private ProgressUpdateListener progressUpdateListener;
    /**
     * The episodes to play after the current one, first to last.
     */
    private ArrayList<Episode> playlist = new ArrayList<>();
    private Episode episode;
    private String albumArt;
    private int state = MediaPlayerState.STATE_IDLE;
    private boolean prepared;
    private boolean notificationShown;
    private int bufferedPercent;
    private int ticks;

    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stop();
        }
    };

    /**
     * Runs every second while playing. Every tenth run also stores the position, so it survives
     * the process being killed.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (state == MediaPlayerState.STATE_PLAYING) {
                sendProgress();
                if (++ticks % 10 == 0) {
                    savePosition(false);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            prepared = true;
            mp.seekTo((int) episode.getCurrentPosition());
            resume();
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferedPercent = percent);
        player.setOnCompletionListener(mp -> episodeEnded());
        player.setOnErrorListener((mp, what, extra) -> {
            playbackFailed();
            return true;
        });

        mediaSession = new MediaSessionCompat(this, "NavCasts");
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onStop() {
                stop();
            }
        });
        mediaSession.setActive(true);
        // The token must be set before the notification manager asks for it.
        setSessionToken(mediaSession.getSessionToken());
        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        registerReceiver(stopReceiver, new IntentFilter(MediaNotificationManager.ACTION_STOP));
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case ACTION_START_EPISODE:
                    Episode newEpisode = intent.getParcelableExtra(EXTRA_EPISODE);
                    if (newEpisode != null) {
                        play(newEpisode);
                    }
                    break;
                case ACTION_ADD_EPISODE:
                    // A copy, as the sender keeps changing its own list.
                    playlist = new ArrayList<>((ArrayList<Episode>) intent.getSerializableExtra(EXTRA_EPISODES));
                    break;
                case ACTION_PLAY:
                    resume();
                    break;
                case ACTION_PAUSE:
                    pause();
                    break;
                case ACTION_SEEK_BACKWARD:
                    seekBy(-10000);
                    break;
                case ACTION_SEEK_FORWARD:
                    seekBy(30000);
                    break;
                case ACTION_STOP_SERVICE:
                    stop();
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Media browser clients get the session through super; the app's own bind gets LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        notificationManager.stopNotification();
        unregisterReceiver(stopReceiver);
        mediaSession.release();
        player.release();
        super.onDestroy();
    }

    /**
     * Stores where the current episode stopped, then prepares the new one. Playback starts at its
     * stored position once it is prepared.
     */
    private void play(Episode newEpisode) {
        savePosition(true);
        episode = newEpisode;
        prepared = false;
        albumArt = null;
        episode.getPodcast(podcast -> albumArt = podcast.getFullImage());
        // Status 4: the download finished, so its file is all there from the start.
        boolean downloaded = episode.getDownloadStatus() == 4;
        bufferedPercent = downloaded ? 100 : 0;
        player.reset();
        try {
            player.setDataSource(downloaded ? episode.getUri() : episode.getUrl());
            player.prepareAsync();
            setState(MediaPlayerState.STATE_CONNECTING);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            playbackFailed();
        }
    }

    /**
     * Plays the prepared episode, or prepares the current episode again after it ended or failed.
     */
    private void resume() {
        if (prepared) {
            player.start();
            setState(MediaPlayerState.STATE_PLAYING);
        } else if (episode != null && state != MediaPlayerState.STATE_CONNECTING) {
            play(episode);
        }
    }

    private void pause() {
        if (state == MediaPlayerState.STATE_PLAYING) {
            player.pause();
            savePosition(true);
            setState(MediaPlayerState.STATE_PAUSED);
        }
    }

    private void seekBy(int milliseconds) {
        if (prepared) {
            player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + milliseconds)));
            sendProgress();
        }
    }

    private void stop() {
        savePosition(true);
        prepared = false;
        player.reset();
        setState(MediaPlayerState.STATE_IDLE);
        stopSelf();
    }

    /**
     * The finished episode, as stored, is marked played from the start, which also stores it and
     * tells the watch, and the first playlist episode follows. It is also taken off the app's
     * playlist, which sends the shortened list back here. After the last one the bound listener
     * hears of the end.
     */
    private void episodeEnded() {
        episode = stored();
        episode.setCurrentPosition(0);
        episode.setPlayed(this, true);
        if (playlist.isEmpty()) {
            setState(MediaPlayerState.STATE_ENDED);
            sendProgress();
            prepared = false;
        } else {
            prepared = false;
            Episode next = playlist.remove(0);
            new PodcastLibrary().removeFirstFromPlaylist(this);
            play(next);
        }
    }

    private void playbackFailed() {
        prepared = false;
        player.reset();
        setState(MediaPlayerState.STATE_IDLE);
        MediaNotificationManager.showErrorNotification(this, getCurrentTitle());
    }

    /**
     * The episode as the screens last stored it (uri, download status, played), or the one handed
     * in when it is not stored.
     */
    private Episode stored() {
        Episode stored = new StorageUtil(this).loadEpisode(episode.getId());
        return stored != null ? stored : episode;
    }

    /**
     * Stores the position onto the episode as it is stored. With broadcast the episode lists are
     * told too; without it only storage is written.
     */
    private void savePosition(boolean broadcast) {
        if (episode != null && prepared) {
            episode = stored();
            episode.setCurrentPosition(player.getCurrentPosition());
            if (broadcast) {
                UpdateHelper.UpdatePodcasts(this, episode);
            } else {
                new StorageUtil(this).updateEpisode(episode);
            }
        }
    }

    /**
     * Publishes the state to the media session. Stopped states remove the notification; the
     * first other state shows it, after which it follows the session by itself.
     */
    private void setState(int newState) {
        state = newState;
        int sessionState;
        switch (newState) {
            case MediaPlayerState.STATE_CONNECTING:
                sessionState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case MediaPlayerState.STATE_PLAYING:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case MediaPlayerState.STATE_PAUSED:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
            default:
                sessionState = PlaybackStateCompat.STATE_STOPPED;
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP)
                .setState(sessionState, prepared ? player.getCurrentPosition() : 0, 1f)
                .build());
        if (sessionState == PlaybackStateCompat.STATE_STOPPED) {
            notificationShown = false;
            notificationManager.stopNotification();
        } else if (!notificationShown) {
            notificationShown = true;
            notificationManager.startNotification();
        }
        if (newState == MediaPlayerState.STATE_PLAYING) {
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        }
    }

    private void sendProgress() {
        if (progressUpdateListener != null && prepared) {
            progressUpdateListener.onProgressUpdate(bufferedPercent, player.getCurrentPosition(), player.getDuration());
        }
    }

    /**
     * The listener hears about every second while playing, on the main thread; null stops it.
     */
    public void setProgressUpdateListener(ProgressUpdateListener listener) {
        progressUpdateListener = listener;
        sendProgress();
    }

    /**
     * @return a MediaPlayerState code
     */
    public int getState() {
        return state;
    }

    public String getCurrentTitle() {
        return episode != null ? episode.getTitle() : "";
    }

    public String getCurrentPodcast() {
        return episode != null ? episode.getPodcastTitle() : "";
    }

    public int getCurrentId() {
        return episode != null ? episode.getId() : -1;
    }

    public String getAlbumArt() {
        return albumArt;
    }

    public String getTimeLeft() {
        return prepared ? TimeStringHelper.MillisecondsToString(player.getDuration() - player.getCurrentPosition()) : "";
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }
}
