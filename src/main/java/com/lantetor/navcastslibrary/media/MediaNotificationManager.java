/*
 * Keeps a media-style playback notification in step with the player service's media session. A
 * controller on the service's session token feeds playback states to a callback. A stopped or
 * empty state tears the notification down, and any other state queues a rebuild on a single worker
 * thread. Each rebuild builds the notification, pushes fresh metadata to the session, and either
 * holds the service in the foreground or detaches it and posts the notification plainly while
 * paused. Cover art loads through Glide, and its arrival triggers another rebuild. Shared fields
 * are guarded by the instance lock, but cover, notification, builder and the registered and
 * loading flags are static, so instances share them.
 */
package com.lantetor.navcastslibrary.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.navcastslibrary.R;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.services.MediaPlayerService;
import com.lantetor.navcastslibrary.utils.PendingIntentHelper;
import com.lantetor.navcastslibrary.utils.ResourceHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.vrallev.android.cat.Cat;

public class MediaNotificationManager {

  public static final String ACTION_STOP_CASTING = "com.lantetor.navcasts.stop_cast";
  /**
   * Broadcast action behind mStopIntent; the intent is limited to this app's package in the
   * constructor.
   */
  public static final String ACTION_STOP = "com.lantetor.navcasts.stop";
  /**
   * Last notification built by createNotification; reassigned on every worker run, including to
   * null when no state is known.
   */
  private static Notification notification;
  private static final int NOTIFICATION_ID     = 412;
  private static final int REQUEST_CODE       = 100;
  /**
   * Bitmap last delivered through setImage. While it is null, every rebuild asks for the art again
   * and the notification has no large icon.
   */
  private static Bitmap cover;
  /**
   * Static, so one flag covers mCb for all instances; register and unregister check it to avoid
   * doubling either call.
   */
  private static boolean registered;
  /**
   * URL whose fetch was last started, compared with the current URL to decide whether to fetch
   * again.
   */
  private String lastFetchArtUrl;

  private static int lastPlaybackState = PlaybackStateCompat.STATE_BUFFERING;
  /**
   * Playback channel, created at minimum importance; the error channel below is created at high
   * importance.
   */
  private static final String CHANNEL_ID = "com.lantetor.navcasts.MUSIC_CHANNEL_ID";
  private static final String ERROR_CHANNEL_ID = "com.lantetor.navcasts.ERROR_CHANNEL_ID";

  private static NotificationCompat.Builder notificationBuilder;
  /**
   * One worker at a time, so the notification posted last is built from the newest state; its
   * thread ends when idle.
   */
  private final ExecutorService worker = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

  /**
   * Supplies the session token, the episode fields shown in the notification and the foreground
   * start and stop calls.
   */
  private final MediaPlayerService                mService;
  private final NotificationManager               mNotificationManager;
  /**
   * Broadcasts ACTION_STOP; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
   * request code.
   */
  private final PendingIntent mStopIntent;
  private final int               mNotificationColor;
  /**
   * Rebuilt whenever updateSessionToken sees a new non-null token; it stays null if the service
   * had no token at construction.
   */
  private       MediaControllerCompat             mController;
  private       MediaControllerCompat.TransportControls mTransportControls;

  private MediaSessionCompat.Token   mSessionToken;
  private       MediaMetadataCompat     mMetadata;
  private PlaybackStateCompat mPlaybackState;
  /**
   * True once a first notification has been shown. It picks the path in startNotification and
   * gates the teardown in stopNotification.
   */
  private       boolean             mStarted = false;


  /**
   * Registered with a main-looper handler, so these methods run on the main thread while rebuilds
   * run on the worker.
   */
  private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
    @Override
    public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
      // The worker reads mPlaybackState under the same lock, so a rebuild sees either the old or
      // the new state, never a half update.
      synchronized (MediaNotificationManager.this) {
        MediaNotificationManager.this.mPlaybackState = state;
      }
      Cat.d("Received new playback state", state);
      // Stopped or none ends the notification; every other state, such as playing, paused or
      // buffering, queues a rebuild.
      if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
              state.getState() == PlaybackStateCompat.STATE_NONE) {
        stopNotification();
      } else {
        startNotification();
      }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
      Cat.d("Received new metadata ", metadata);
    }

    @Override
    public void onSessionDestroyed() {
      super.onSessionDestroyed();
      Cat.d("Session was destroyed, resetting to the new session token");
      try {
        // Replaces the controller if the service now holds a different session token.
        updateSessionToken();
      } catch (RemoteException e) {
        Cat.d("could not connect media controller");
      }
    }

  };

  /**
   * updateSessionToken runs first so mController exists before anything can call
   * startNotification.
   */
  public MediaNotificationManager(MediaPlayerService service) throws RemoteException {
    mService = service;
    updateSessionToken();

    // Theme primary color, falling back to dark gray when the attribute is not found.
    mNotificationColor = ResourceHelper.getThemeColor(mService, R.attr.colorPrimary,
        Color.DKGRAY);

    mNotificationManager =
        (NotificationManager) mService
            .getSystemService(Context.NOTIFICATION_SERVICE);

    String pkg = mService.getPackageName();
    Intent intent = new Intent(ACTION_STOP)
        .setPackage(pkg);
    mStopIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);

    // Clears every notification this app has posted, including any left from an earlier run of the
    // service.
    if (mNotificationManager != null) {
      mNotificationManager.cancelAll();
    }
  }

  /**
   * Static so it works without an instance. The fixed id 56432 differs from NOTIFICATION_ID (412),
   * so an error does not replace the playback notification.
   */
  public static void showErrorNotification(MediaPlayerService service, String message) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, ERROR_CHANNEL_ID);
    builder.setSmallIcon(R.drawable.ic_error_white_24dp)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setColor(ContextCompat.getColor(service, R.color.vibrant))
            .setContentTitle(service.getString(R.string.playback_error))
            .setContentText(message);
    NotificationManager notificationManager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    if(null != notificationManager) {
      // The error channel is made here too, as an error may come before any playback notification.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(ERROR_CHANNEL_ID) == null) {
        notificationManager.createNotificationChannel(new NotificationChannel(ERROR_CHANNEL_ID, service.getString(R.string.playback_errors), NotificationManager.IMPORTANCE_HIGH));
      }
      notificationManager.notify(56432, builder.build());
    }

    // From API 24, STOP_FOREGROUND_DETACH leaves foreground but keeps the notification showing;
    // stopForeground(false) does the same on older versions.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      service.stopForeground(MediaPlayerService.STOP_FOREGROUND_DETACH);
    } else {
      service.stopForeground(false);
    }
  }

  /**
   * Each call runs on the worker, in call order, and needs a non-null mController. The first call
   * reads metadata and state from the controller; later calls use the state last delivered to the
   * callback.
   */
  public void startNotification() {
    // The worker has one thread, so queued rebuilds run one at a time in call order.
    worker.execute(new Runnable() {
      @Override
      public void run() {
        // The lock is held for the whole build, so stopNotification and the callback cannot change
        // state midway.
        synchronized (MediaNotificationManager.this) {
          if (!mStarted) {
              // Registered before the state is read, so a change after the read still rebuilds it.
              registerCallback();
              mMetadata = mController.getMetadata();
              mPlaybackState = mController.getPlaybackState();
              // A stop that came before this ran has left a stopped state: nothing is shown.
              if (mPlaybackState != null && (mPlaybackState.getState() == PlaybackStateCompat.STATE_STOPPED
                      || mPlaybackState.getState() == PlaybackStateCompat.STATE_NONE)) {
                return;
              }
              // A null result means no playback state was available. mStarted then stays false, so
              // the next call takes this first-run path again.
              notification = createNotification();
              if (notification != null) {
                  // A non-null notification implies a non-null mPlaybackState, since
                  // createNotification returns null without one.
                  if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED) {
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                          mService.stopForeground(MediaPlayerService.STOP_FOREGROUND_DETACH);
                      } else {
                          mService.stopForeground(false);
                      }
                    // While paused, the service leaves foreground and the notification is posted
                    // directly, so it stays visible but can be swiped away.
                    NotificationManager notificationManager = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(null != notificationManager) {
                      // Nothing is posted while the service reports an empty episode title.
                      if (!mService.getCurrentTitle().isEmpty()) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                      }
                    }
                  } else {
                      // Any state other than paused, for example playing or buffering, keeps the
                      // service in the foreground under id 412.
                      mService.startForeground(NOTIFICATION_ID, notification);
                  }

                  // Set only after a notification was shown, so later calls take the else branch
                  // below.
                  mStarted = true;
              }
          } else {
              // mPlaybackState is non-null here: it was non-null when mStarted was set, and the
              // callback stores only non-null states.
              lastPlaybackState = mPlaybackState.getState();
            notification = createNotification();
              if (notification != null) {
                  if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED) {

                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                          mService.stopForeground(MediaPlayerService.STOP_FOREGROUND_DETACH);
                      } else {
                          mService.stopForeground(false);
                      }
                    NotificationManager notificationManager = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(null != notificationManager) {
                      if (!mService.getCurrentTitle().isEmpty()) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                      }
                    }
                  } else {
                      mService.startForeground(NOTIFICATION_ID, notification);
                  }
              }
          }
        }
      }
    });
  }

  /**
   * Uses the static flag, so a second call does nothing until unregisterCallback clears it.
   */
  private void registerCallback() {
    if (!registered) {
        // The main-looper handler lets the worker thread, which has no looper, register at once.
        mController.registerCallback(mCb, new Handler(Looper.getMainLooper()));
        registered = true;
    }
  }

  private void unregisterCallback() {
    if (registered) {
        mController.unregisterCallback(mCb);
        registered = false;
    }
  }

  /**
   * Shares the instance lock with the worker, so it cannot run inside a rebuild. After it runs,
   * state changes no longer arrive until startNotification registers the callback again.
   */
  public synchronized void stopNotification() {
    if (mStarted) {
      mStarted = false;
      unregisterCallback();
      // stopForeground(true) removes a foreground notification; the cancel below also removes one
      // posted directly while paused.
      mService.stopForeground(true);
      try {
        mNotificationManager.cancel(NOTIFICATION_ID);
      } catch (IllegalArgumentException ex) {
        // ignored
      }
    }
  }

  /**
   * Update the state based on a change on the session token. Called either when
   * we are running for the first time or when the media session owner has destroyed the session
   * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
   */
  private synchronized void updateSessionToken() throws RemoteException {
    // Fetch the token to see if we've been swapped
    MediaSessionCompat.Token freshToken = mService.getSessionToken();

    // This holds when a token appears for the first time or the token differs from the stored one.
    // An equal token leaves everything as it is.
    if ((mSessionToken == null && freshToken != null) ||
        (mSessionToken != null && !mSessionToken.equals(freshToken))) {
      // Unregistering from the old controller first clears the flag, which would otherwise stop
      // registerCallback from attaching to the new one.
      if (mController != null) {
        unregisterCallback();
      }
      mSessionToken = freshToken;
      if (mSessionToken != null) {
        mController = new MediaControllerCompat(mService, mSessionToken);
        mTransportControls = mController.getTransportControls();
        // Re-registers only while a notification is shown; otherwise the first run of
        // startNotification registers.
        if (mStarted) {
          registerCallback();
        }
      }
    }
  }

  /**
   * Runs under the instance lock on the worker. Besides building the notification, it may create
   * channels, start an art fetch and publish session metadata.
   */
  private Notification createNotification() {
    Cat.d("updateNotificationMetadata. mMetadata=" + mMetadata);

    if (mMetadata == null) {
      mMetadata = new MediaMetadataCompat.Builder()
          .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mService.getCurrentPodcast())
          .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mService.getCurrentTitle())
          .build();
    }

    // Without a state, no buttons or foreground choice can be derived; callers treat null as
    // nothing to show.
    if (mPlaybackState == null) {
      Cat.e("No playback state so not building notitification");
      return null;
    }

    String fetchArtUrl = mService.getAlbumArt();
    Cat.d("Got cover url " + fetchArtUrl);

    // Channels must exist before posting on API 26 and later.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }

    notificationBuilder = new NotificationCompat.Builder(mService, CHANNEL_ID);
    NotificationCompat.Action playPauseAction;

    // Only STATE_PLAYING gets a Pause button; paused, buffering and any other state get Play.
    if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
      playPauseAction = generateAction(R.drawable.ic_pause_circle_filled_white_32dp, "Pause");
    } else {
      playPauseAction = generateAction(R.drawable.ic_play_circle_filled_white_32dp, "Play");
    }

    // Action index 0 is skip back, 1 is play or pause, and 2 is skip forward; the compact view
    // shows all three.
    notificationBuilder
        .addAction(R.drawable.ic_back_10_white_24dp, "Skip Back", PendingIntentHelper.getSeekBackwardIntent(mService))
        .addAction(playPauseAction)
        .addAction(R.drawable.ic_forward_30_white_24dp, "Skip Forward", PendingIntentHelper.getSeekForwardIntent(mService))
        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setShowActionsInCompactView(0, 1, 2)
            .setMediaSession(mSessionToken)
            .setShowActionsInCompactView(0, 1, 2))
        .setDeleteIntent(mStopIntent)
        .setSmallIcon(R.drawable.navcasts_icon)
        .setColor(mNotificationColor)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true)
        .setContentTitle(mService.getCurrentTitle())
        .setContentText(mService.getCurrentPodcast())
        .setSubText(mService.getTimeLeft())
        .setColor(ContextCompat.getColor(mService, R.color.vibrant))
        .setShowWhen(false)
        .setContentIntent(PendingIntentHelper.getOpenMainActivityIntent(mService, mService.getCurrentId()))
        .setDeleteIntent(PendingIntentHelper.getStopServiceIntent(mService));

    if(null != mPlaybackState) {
      // While buffering, "Buffering..." replaces the time-left subtext.
      if(mPlaybackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {
        notificationBuilder.setSubText("Buffering...");
      }
    }

    Cat.d("Last url " + lastFetchArtUrl + " : " + fetchArtUrl);
    // && binds tighter than ||, so this means "URL present and changed" or "no cover yet". With no
    // cover, a fetch starts even when the URL is null. The URL counts as fetched only once its
    // fetch starts, so one dropped while another loads is asked for again.
    if (fetchArtUrl != null && !fetchArtUrl.equals(lastFetchArtUrl) || (cover == null)) {
      Cat.d("Fetching url " + fetchArtUrl);
      fetchBitmapFromURLAsync(fetchArtUrl);
    }

    // Metadata is rebuilt with the current cover and the current episode's title.
    mMetadata = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mService.getCurrentPodcast())
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mService.getCurrentTitle())
            .build();

    // A null cover leaves the large icon unset until setImage triggers a later rebuild.
    notificationBuilder.setLargeIcon(cover);

    // Each rebuild republishes the metadata, so session-based controls show the same title and
    // cover.
    mService.getMediaSession().setMetadata(mMetadata);

    return notificationBuilder.build();
  }


  /**
   * The pending intent gets the current state, so PendingIntentHelper builds the matching play or
   * pause request.
   */
  private NotificationCompat.Action generateAction(int icon, String title) {
    return new NotificationCompat.Action.Builder(
        icon, title,
        PendingIntentHelper.getPlayOrPauseIntent(mService, mPlaybackState.getState())).build();
  }

    /**
     * Uses its own thread so the Glide callback returns at once, while this thread waits for the
     * lock the worker may hold. Example: the cover arrives, the metadata is republished and a
     * rebuild is queued. That rebuild finds a non-null cover and the same URL, so no new fetch
     * starts.
     */
    final void setImage(Bitmap image) {
      new Thread() {
        @Override
        public void run() {
          synchronized (MediaNotificationManager.this) {
            cover = image;
            mMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mService.getCurrentPodcast())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover)
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, cover)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, mService.getCurrentTitle())
                    .build();

            mService.getMediaSession()
                    .setMetadata(mMetadata);
          }
          Cat.d("Updating notification with cover " + cover);
          startNotification();

          // Cleared only after the rebuild is queued, so another fetch can then start.
          loadingImage = false;
        }
      }.start();
    }

    /**
     * Static flag allowing one Glide load at a time; set when a fetch starts and cleared on
     * failure or after setImage.
     */
    static boolean loadingImage;

  /**
   * Does nothing while another load runs, so a changed URL is picked up by a later rebuild
   * instead.
   */
  private void fetchBitmapFromURLAsync(String bitmapUrl) {
      if (!loadingImage) {
          loadingImage = true;

          Cat.d("got url " + bitmapUrl);
          lastFetchArtUrl = bitmapUrl;

          // Glide's single-size override requests a square of the display height in pixels.
          int imageHeight = App
                  .getAppContext()
                  .getResources()
                  .getDisplayMetrics().heightPixels;

          // Glide is called from the main thread. The future from submit() is not awaited; the
          // result comes through the listener.
          new Handler(Looper.getMainLooper()).post(() -> {
              try {
                  Glide.with(App.getAppContext())
                          .asBitmap()
                          .apply(new RequestOptions()
                                  .override(imageHeight))
                          .load(bitmapUrl)
                          .listener(new RequestListener<Bitmap>() {
                              @Override
                              public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                  // The cover keeps its old value. Because lastFetchArtUrl already
                                  // holds this URL, it is fetched again only while cover is null.
                                  loadingImage = false;
                                  return false;
                              }

                              @Override
                              public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                  // Hands the bitmap to setImage, which stores it and queues a
                                  // rebuild.
                                  setImage(resource);
                                  return false;
                              }
                          })
                          .submit();
              } catch (NullPointerException ex) {
                  ex.printStackTrace();
              }
          });
      }
    }

  @RequiresApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Each channel is created only when the system has none with that id yet.
    NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

    if (notificationChannel == null) {
      int importance = NotificationManager.IMPORTANCE_MIN;
      notificationChannel = new NotificationChannel(CHANNEL_ID,
              mService.getString(R.string.notification_channel_description),
              importance);

      notificationChannel.setDescription(mService.getString(R.string.notification_channel_description));

      mNotificationManager.createNotificationChannel(notificationChannel);
    }
    NotificationChannel errorNotificationChannel = mNotificationManager.getNotificationChannel(ERROR_CHANNEL_ID);

    if (errorNotificationChannel == null) {
      int importance = NotificationManager.IMPORTANCE_HIGH;

      errorNotificationChannel = new NotificationChannel(ERROR_CHANNEL_ID,
              mService.getString(R.string.playback_errors),
              importance);

      errorNotificationChannel.setDescription(mService.getString(R.string.playback_errors));

      mNotificationManager.createNotificationChannel(errorNotificationChannel);
    }
  }
}
