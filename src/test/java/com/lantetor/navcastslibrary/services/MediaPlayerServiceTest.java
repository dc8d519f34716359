/*
 * Robolectric tests for MediaPlayerService, which play two stored episodes of one podcast; the
 * harness makes each url "playable" for a set length. setUp stores the podcast, empties the
 * playlist and creates the service without starting it. Each intent goes through start(), which
 * parcels it, calls onStartCommand directly and then idles the main looper. Time passes only when
 * a test idles the looper for a duration. The tests check the service state, the foreground and
 * posted notifications (412 for playback, 56432 for errors), the session metadata and the fields
 * StorageUtil loads back.
 */
package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.media.MediaNotificationManager;
import com.lantetor.navcastslibrary.media.MediaPlayerState;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.model.PodcastLibrary;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * MediaPlayerService started with the intents the app, the playlist and the notification send,
 * playing stored episodes that Robolectric's MediaPlayer "plays" for a given length.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    /**
     * Base url of the harness server; all episode urls are built from it, and stored() uses those
     * urls to find episodes.
     */
    private String base;
    private Application app;
    private ServiceController<MediaPlayerService> controller;
    private MediaPlayerService service;
    private ShadowService shadowService;

    @Before
    public void setUp() {
        base = Harness.start();
        app = RuntimeEnvironment.getApplication();
        Harness.fresh();
        ArrayList<Episode> episodes = new ArrayList<>();
        episodes.add(new Episode("Hello, world", "Byte Sized Tech", "", "first", base + "/audio/1000001-1.wav", "", "1600000000000", 0, 0));
        episodes.add(new Episode("Tabs versus spaces", "Byte Sized Tech", "", "second", base + "/audio/1000001-2.wav", "", "1600000100000", 0, 0));
        // Stores the podcast with id 1000001 and both episodes, so stored() can load them by url.
        new StorageUtil(app).addPodcast(new Podcast(1000001, "Byte Sized Tech", "Ada Lovell", "about", "", "", "", base + "/feeds/1000001.xml", episodes, 0, 0, false));
        // Empties the stored playlist before any test adds to it.
        new PodcastLibrary().setPlaylist(new ArrayList<>());
        // Only created: tests deliver intents through start() instead of a start command from the
        // controller.
        controller = Robolectric.buildService(MediaPlayerService.class).create();
        service = controller.get();
        shadowService = shadowOf(service);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Runs whatever the destroy posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesSeeksFromTheNotificationAndStoresThePosition() throws Exception {
        Episode episode = stored("1000001-1");
        // The harness gives this url a length of 120000 ms, two minutes.
        Harness.playable(episode.getUrl(), 120000);
        // As MainActivity.playEpisode sends it, through a parcel as the system hands it over.
        startEpisode(episode);
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_PLAYING));
        // The second action reads "Pause" only once the notification reflects playing.
        assertTrue(Harness.await(() -> action(shadowService.getLastForegroundNotification(), 1).equals("Pause")));
        Notification playing = shadowService.getLastForegroundNotification();
        assertEquals("Hello, world", playing.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification body opens MainActivity.
        assertEquals("com.lantetor.navcasts.activity.MainActivity", shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

        long[] progress = new long[1];
        // Keeps only the latest position the service reports.
        service.setProgressUpdateListener((buffered, position, duration) -> progress[0] = position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Twelve seconds of looper time puts the position at 12000 ms; the stored position below
        // is the last whole tenth second reached, 9000.
        assertEquals(12000, progress[0]);
        // Every tenth second of playing the position is stored.
        assertEquals(9000, stored("1000001-1").getCurrentPosition());

        // The notification's buttons: pause, then forward 30 s and back 10 s, then play.
        tap(shadowService.getLastForegroundNotification().actions[1]);
        // actions[1] is the play/pause toggle.
        assertEquals(MediaPlayerState.STATE_PAUSED, service.getState());
        ArrayList<Episode> inProgress = new StorageUtil(app).loadEpisodesInProgress();
        assertEquals(1, inProgress.size());
        // Pausing stores the position it had reached, 12000 ms.
        assertEquals(12000, inProgress.get(0).getCurrentPosition());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Once paused, notification 412 is posted through the NotificationManager, with "Play" as
        // its second action.
        assertTrue(Harness.await(() -> shadowOf(manager).getNotification(412) != null
                && shadowOf(manager).getNotification(412).actions[1].title.equals("Play")));
        Notification paused = shadowOf(manager).getNotification(412);
        tap(paused.actions[2]);
        // actions[2] skips 30 s: 12000 + 30000 = 42000, leaving 120000 − 42000 = 78000 ms, shown
        // as "01:18".
        assertEquals("01:18", service.getTimeLeft());
        tap(paused.actions[0]);
        // actions[0] goes back 10 s: 42000 − 10000 = 32000, leaving 88000 ms, shown as "01:28".
        assertEquals("01:28", service.getTimeLeft());
        tap(paused.actions[1]);
        assertEquals(MediaPlayerState.STATE_PLAYING, service.getState());
    }

    @Test
    public void goesOnToThePlaylistAndMarksPlayedAtTheEnd() {
        Episode first = stored("1000001-1");
        Episode second = stored("1000001-2");
        Harness.playable(first.getUrl(), 3000);
        Harness.playable(second.getUrl(), 3000);
        startEpisode(first);
        // Adding to the playlist sends an intent to the service, which the next line delivers.
        new PodcastLibrary().addToPlaylist(app, second);
        start(shadowOf(app).getNextStartedService());
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_PLAYING));

        // Four seconds runs past the first episode's 3 s length, so playback moves on to the
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_PLAYING
                && service.getCurrentTitle().equals("Tabs versus spaces")));
        // An episode played to its end is stored as played with its position reset to 0.
        assertTrue(stored("1000001-1").getPlayed());
        assertEquals(0, stored("1000001-1").getCurrentPosition());
        // The app's playlist was told the first entry is done.
        assertTrue(new PodcastLibrary().getPlaylist().isEmpty());

        // Another four seconds ends the second episode, and the playlist has nothing left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_ENDED && stored("1000001-2").getPlayed()));
        // At the end the service leaves the foreground and removes its notification.
        assertTrue(Harness.await(() -> shadowService.isForegroundStopped() && shadowService.getNotificationShouldRemoved()));
    }

    @Test
    public void nextEpisodeOfTheSamePodcastGivesTheSessionItsTitle() throws Exception {
        Episode first = stored("1000001-1");
        Episode second = stored("1000001-2");
        Harness.playable(first.getUrl(), 60000);
        Harness.playable(second.getUrl(), 60000);
        startEpisode(first);
        assertTrue(Harness.await(() -> title(shadowService.getLastForegroundNotification()).equals("Hello, world")));
        startEpisode(second);
        assertTrue(Harness.await(() -> title(shadowService.getLastForegroundNotification()).equals("Tabs versus spaces")));
        // Robolectric's controllers do not read metadata back, so metadata() reads what the
        // session published by reflection.
        assertEquals("Tabs versus spaces", metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void storesOnlyItsPositionAndPlayedOntoTheEpisodeAsTheScreensStoredIt() {
        // Played before, and its download cancelled: a uri but download status 0.
        Episode episode = stored("1000001-1");
        // The stored state before playback: played, with a uri but download status 0.
        episode.initPlayed(true);
        episode.setUri("/sdcard/Podcasts/Byte Sized Tech/Hello world.mp3");
        new StorageUtil(app).updateEpisode(episode);
        Harness.playable(episode.getUrl(), 120000);
        // As the screens start it: playEpisode, then setPlayed(false).
        startEpisode(episode);
        episode.setPlayed(app, false);
        // Playback must start even though the stored uri has no finished download behind it.
        assertTrue("streams the url", Harness.await(() -> service.getState() == MediaPlayerState.STATE_PLAYING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        start(new Intent(MediaPlayerService.ACTION_PAUSE));
        ArrayList<Episode> inProgress = new StorageUtil(app).loadEpisodesInProgress();
        assertEquals(1, inProgress.size());
        // Five seconds of looper time gives a stored position of 5000 ms.
        assertEquals(5000, inProgress.get(0).getCurrentPosition());

        // Meanwhile its screen downloads it and marks it played; resumed and paused, it stays so.
        String file = "/sdcard/Podcasts/Byte Sized Tech/Hello, world.mp3";
        // A separate copy, changed and stored as the episode screen would, while the service holds
        // its own.
        Episode screen = stored("1000001-1");
        screen.setUri(file);
        screen.setDownloadStatus(4);
        screen.initPlayed(true);
        new StorageUtil(app).updateEpisode(screen);
        start(new Intent(MediaPlayerService.ACTION_PLAY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        start(new Intent(MediaPlayerService.ACTION_PAUSE));
        Episode paused = stored("1000001-1");
        // 5000 ms plus three more seconds gives 8000; played, status 4 and the file uri are the
        // screen's values, kept because the service writes only position and played.
        assertEquals(List.of(true, 4, file, 8000L), List.of(paused.getPlayed(), paused.getDownloadStatus(), paused.getUri(), paused.getCurrentPosition()));

        // Its download deleted while it plays to the end: it ends played, still not downloaded.
        start(new Intent(MediaPlayerService.ACTION_PLAY));
        // Deletes the download while the episode plays.
        stored("1000001-1").delete(app);
        // Four 30 s skips take the 8000 ms position past the 120000 ms end.
        for (int i = 0; i < 4; i++) start(new Intent(MediaPlayerService.ACTION_SEEK_FORWARD));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_ENDED));
        Episode ended = stored("1000001-1");
        // Ended episodes are stored played with position 0, and the deletion's status 0 and empty
        // uri stay.
        assertEquals(List.of(true, 0, "", 0L), List.of(ended.getPlayed(), ended.getDownloadStatus(), ended.getUri(), ended.getCurrentPosition()));
    }

    @Test
    public void stopBroadcastStoresThePositionAndStops() {
        Episode episode = stored("1000001-1");
        Harness.playable(episode.getUrl(), 60000);
        startEpisode(episode);
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_PLAYING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Setting the package keeps the stop broadcast inside this app.
        app.sendBroadcast(new Intent(MediaNotificationManager.ACTION_STOP).setPackage(app.getPackageName()));
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_IDLE));
        assertTrue(shadowService.isStoppedBySelf());
        // The 5000 ms reached before the stop is stored.
        assertEquals(5000, stored("1000001-1").getCurrentPosition());
    }

    @Test
    public void stopRightAfterTheStartLeavesNoNotification() throws InterruptedException {
        Episode episode = stored("1000001-1");
        Harness.playable(episode.getUrl(), 60000);
        startEpisode(episode);
        start(new Intent(MediaPlayerService.ACTION_STOP_SERVICE));
        // The notification the start asked for is built after the stop: it must not show.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(manager).getNotification(412));
        }
    }

    @Test
    public void unplayableEpisodeShowsTheErrorNotification() {
        Episode episode = stored("1000001-2");
        // Robolectric's MediaPlayer throws this IOException when given that url as its source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(episode.getUrl()), new IOException("404"));
        startEpisode(episode);
        // A failed source leaves the player idle rather than playing.
        assertEquals(MediaPlayerState.STATE_IDLE, service.getState());
        Notification error = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(56432);
        assertEquals("Tabs versus spaces", error.extras.getString(Notification.EXTRA_TEXT));
    }

    private Episode stored(String audio) {
        // Episodes are looked up by their audio url.
        return new StorageUtil(app).loadEpisode(base + "/audio/" + audio + ".wav");
    }

    /** Hands the intent to the service as the system would: parcelled, then onStartCommand. */
    /** Starts the episode as MainActivity.playEpisode does. */
    private void startEpisode(Episode episode) {
        // The action string and extra key must match what the service reads for a start.
        start(new Intent(app, MediaPlayerService.class).setAction("com.lantetor.navcasts.start_episode")
                .putExtra("com.lantetor.navcasts.episode", episode));
    }

    private void start(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so the intent is read back from its start.
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this loader, the unparcelled extras could not find the Episode class.
        delivered.setExtrasClassLoader(Episode.class.getClassLoader());
        // Flags 0 and start id 1 for every intent, since the service is called directly.
        service.onStartCommand(delivered, 0, 1);
        // Runs the work the command posted, so the caller sees its effect right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Notification.Action action) {
        // Delivers the intent inside the action's PendingIntent, as a tap would.
        start(shadowOf(action.actionIntent).getSavedIntent());
    }

    /** What the session publishes to the system; Robolectric's controllers do not read it back. */
    private MediaMetadataCompat metadata() throws ReflectiveOperationException {
        Field impl = MediaSessionCompat.class.getDeclaredField("mImpl");
        impl.setAccessible(true);
        // Assumes the session's implementation is the API 21 class and reads its stored metadata
        // field.
        Field metadata = Class.forName(MediaSessionCompat.class.getName() + "$MediaSessionImplApi21").getDeclaredField("mMetadata");
        metadata.setAccessible(true);
        return (MediaMetadataCompat) metadata.get(impl.get(service.getMediaSession()));
    }

    private static String title(Notification notification) {
        // A missing notification gives "", so polling before the first one is posted does not
        // throw.
        return notification == null ? "" : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String action(Notification notification, int index) {
        // A missing notification gives "" for the same reason; the index must exist once one is
        // posted.
        return notification == null ? "" : notification.actions[index].title.toString();
    }
}
