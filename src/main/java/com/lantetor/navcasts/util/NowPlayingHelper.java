/*
 * Keeps the main screen's now-playing sheet in step with MediaPlayerService. The constructor finds
 * the sheet's views, wires the three buttons to pending intents and binds the service. On
 * connection the sheet callback is installed, the current episode is shown and this object
 * registers for progress updates. Each update redraws the text, the progress and the icon, and
 * unlocks the sheet. The buttons only send intents, so their effect shows through the next update
 * or the state read in showCurrent. unbind must be called when the activity ends, to remove the
 * listener and release the binding.
 */
package com.lantetor.navcasts.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lantetor.navcasts.R;
import com.lantetor.navcasts.layout.LockableBottomSheetBehavior;
import com.lantetor.navcastslibrary.media.MediaPlayerState;
import com.lantetor.navcastslibrary.media.ProgressUpdateListener;
import com.lantetor.navcastslibrary.services.MediaPlayerService;
import com.lantetor.navcastslibrary.utils.PendingIntentHelper;
import com.lantetor.navcastslibrary.utils.TimeStringHelper;

/**
 * The now-playing sheet: binds to the player service and shows the current episode, its progress
 * and the play/pause, back 10 s and forward 30 s controls. The sheet stays locked while nothing is
 * playing.
 */
public class NowPlayingHelper implements ProgressUpdateListener {

    private Activity activity;
    /**
     * Null until the service connects and again after it disconnects; each read checks for null
     * directly or through hasSong.
     */
    private MediaPlayerService mediaPlayerService;
    /**
     * Set in initBottomSheet, which runs before the progress listener is registered, so
     * onProgressUpdate finds it set.
     */
    private LockableBottomSheetBehavior bottomSheetBehavior;
    private TextView nowPlayingPeekText;
    private TextView titleText;
    private TextView podcastText;
    private TextView positionText;
    private TextView durationText;
    private ProgressBar progressBar;
    private ImageButton playPauseButton;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mediaPlayerService = ((MediaPlayerService.LocalBinder) service).getService();
            // The sheet is readied and filled before the listener is registered, because updates
            // call unlock on the behavior.
            initBottomSheet();
            showCurrent();
            // Updates arrive about every second while playing.
            mediaPlayerService.setProgressUpdateListener(NowPlayingHelper.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Afterwards hasSong and isPlaying report false, so the next showCurrent shows the
            // play icon.
            mediaPlayerService = null;
        }
    };

    public NowPlayingHelper(Activity activity) {
        this.activity = activity;
        nowPlayingPeekText = activity.findViewById(R.id.now_playing_peek_text);
        titleText = activity.findViewById(R.id.now_playing_title);
        podcastText = activity.findViewById(R.id.now_playing_podcast);
        positionText = activity.findViewById(R.id.now_playing_position);
        durationText = activity.findViewById(R.id.now_playing_duration);
        progressBar = activity.findViewById(R.id.now_playing_progress);
        playPauseButton = activity.findViewById(R.id.now_playing_play_pause);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent is built from the state before the tap: playing sends STATE_PLAYING,
                // anything else STATE_PAUSED.
                boolean playing = isPlaying();
                send(PendingIntentHelper.getPlayOrPauseIntent(NowPlayingHelper.this.activity,
                        playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED));
                // No updates come while paused, so the icon follows the tap.
                setPlayPauseIcon(!playing);
            }
        });
        activity.findViewById(R.id.now_playing_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(PendingIntentHelper.getSeekBackwardIntent(NowPlayingHelper.this.activity));
            }
        });
        activity.findViewById(R.id.now_playing_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send(PendingIntentHelper.getSeekForwardIntent(NowPlayingHelper.this.activity));
            }
        });

        // BIND_AUTO_CREATE creates the service for the binding if it is not running; the
        // connection callbacks arrive later on the main thread.
        activity.bindService(new Intent(activity, MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sets the sheet's callback, which fades the full view in as the sheet opens and locks the
     * sheet again once it is collapsed with nothing playing. Unlocks it while a song is loaded.
     */
    public void initBottomSheet() {
        bottomSheetBehavior = LockableBottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        final View nowPlaying = activity.findViewById(R.id.now_playing);
        final View bottomPeek = activity.findViewById(R.id.bottom_peek);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED && !hasSong()) {
                    bottomSheetBehavior.lock();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Between collapsed (0) and expanded (1) the two views cross-fade: at 0.25 the
                // full view has alpha 0.25 and the peek bar 0.75.
                nowPlaying.setAlpha(slideOffset);
                bottomPeek.setAlpha(1f - slideOffset);
            }
        });
        // With nothing loaded the sheet is left as it is; a later progress update unlocks it.
        if (hasSong()) {
            bottomSheetBehavior.unlock();
        }
    }

    /**
     * True while the service holds an episode: connecting, playing or paused.
     */
    public boolean hasSong() {
        if (mediaPlayerService == null) {
            return false;
        }
        int state = mediaPlayerService.getState();
        return state != MediaPlayerState.STATE_IDLE && state != MediaPlayerState.STATE_ENDED;
    }

    @Override
    public void onProgressUpdate(long bufferedPercent, long position, long duration) {
        // showCurrent runs on every update, so a new episode's title appears with its first
        // progress.
        showCurrent();
        // The milliseconds are cast to int, which holds values up to about 24.8 days.
        progressBar.setMax((int) duration);
        progressBar.setProgress((int) position);
        // The buffered percent is scaled to the duration: 50 percent of a 3600000 ms episode sets
        // the secondary progress to 1800000.
        progressBar.setSecondaryProgress((int) (duration * bufferedPercent / 100));
        positionText.setText(TimeStringHelper.MillisecondsToString(position));
        durationText.setText(TimeStringHelper.MillisecondsToString(duration));
        // Any update unlocks the sheet, including one that arrives after a collapse with nothing
        // loaded locked it.
        bottomSheetBehavior.unlock();
    }

    /**
     * Drops the progress listener and the binding; the activity calls this when it is destroyed.
     */
    public void unbind() {
        if (mediaPlayerService != null) {
            // Cleared first, so the service holds no reference to this helper or its activity's
            // views after unbinding.
            mediaPlayerService.setProgressUpdateListener(null);
        }
        // Runs even when the service never connected, since the binding made in the constructor
        // still has to be released.
        activity.unbindService(serviceConnection);
    }

    private void showCurrent() {
        if (hasSong()) {
            String title = mediaPlayerService.getCurrentTitle();
            titleText.setText(title);
            podcastText.setText(mediaPlayerService.getCurrentPodcast());
            nowPlayingPeekText.setText(title);
        }
        // The icon is set even with no episode, showing play when the service is missing or not
        // playing.
        setPlayPauseIcon(isPlaying());
    }

    private boolean isPlaying() {
        return mediaPlayerService != null && mediaPlayerService.getState() == MediaPlayerState.STATE_PLAYING;
    }

    private void setPlayPauseIcon(boolean playing) {
        // Shows pause while playing and play otherwise, so the icon names what a tap will do.
        playPauseButton.setImageResource(playing ? R.drawable.ic_pause_circle_filled_white_32dp
                : R.drawable.ic_play_circle_filled_white_32dp);
    }

    private void send(PendingIntent pendingIntent) {
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }
}
