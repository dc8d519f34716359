/*
 * Drives the episode screen and the now-playing sheet in Robolectric against the catalog server or
 * a local HttpServer. Each test starts the harness, subscribes a feed through
 * Podcast.newLoadEpisodes and launches MainActivity, then taps rows and buttons with real touch
 * events. Services the app starts are only recorded, so the helpers take the next recorded intent
 * and hand it to DownloadService or to the bound MediaPlayerService themselves. Waits run the main
 * looper until storage and views catch up.
 */
package com.lantetor.navcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcasts.fragment.EpisodeFragment;
import com.lantetor.navcasts.layout.LockableBottomSheetBehavior;
import com.lantetor.navcastslibrary.media.MediaPlayerState;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.services.DownloadService;
import com.lantetor.navcastslibrary.services.MediaPlayerService;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The episode screen, opened from the new-releases list as a user opens it, and the now-playing sheet. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
    /**
     * The extra key episodes travel under in service intents.
     */
    static final String EXTRA = "com.lantetor.navcasts.episode";

    /** The current test's application (a static field would hold the first test's). */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** After Harness.start(), subscribes to the feed as the app does (Podcast.newLoadEpisodes). */
    static void subscribe(String feed) throws Exception {
        Harness.fresh();
        // newLoadEpisodes reports back from another thread, so the latch blocks here until the
        // feed is stored or 15 s pass.
        CountDownLatch loaded = new CountDownLatch(1);
        new Podcast("", feed).newLoadEpisodes(new Podcast.EpisodesLoadedListener() {
            @Override
            public void onEpisodesLoaded() {
                loaded.countDown();
            }

            // A failed load leaves the latch unreleased, so it shows up as the "feed stored"
            // assertion failing.
            @Override
            public void onEpisodeLoadFailed(String fail) {
            }
        }, false);
        assertTrue("feed stored", loaded.await(15, TimeUnit.SECONDS));
    }

    /** Starts the main screen with the given lists shown and the first-run hints seen. */
    static MainActivity start(boolean downloads, boolean inProgress, boolean newReleases) {
        // Marking both first-run flags as seen keeps the hint overlays from covering the screen; a
        // test can clear a flag afterwards to bring its hint back.
        app().getSharedPreferences("first_time", Context.MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
        app().getSharedPreferences("buttons_first_time", Context.MODE_PRIVATE).edit().putBoolean("buttonsFirstTime", false).commit();
        SettingsUtil.INSTANCE.setShowDownloads(downloads);
        SettingsUtil.INSTANCE.setShowInProgress(inProgress);
        SettingsUtil.INSTANCE.setShowNewReleases(newReleases);
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static MainActivity launch(String feed) throws Exception {
        subscribe(feed);
        return start(false, false, true);
    }

    /** Waits for the row showing the text in the list and returns it. */
    static View row(MainActivity activity, int recyclerId, String text) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        // A one-slot array lets the lambda record the row; if several rows match, the last one is
        // kept.
        View[] found = new View[1];
        assertTrue(text + " listed", Harness.await(() -> {
            for (int i = 0; i < recycler.getChildCount(); i++) {
                if (Harness.texts(recycler.getChildAt(i)).contains(text)) found[0] = recycler.getChildAt(i);
            }
            return found[0] != null;
        }));
        return found[0];
    }

    /** Taps the row showing the episode title and returns the episode screen's view. */
    static View openEpisode(MainActivity activity, int recyclerId, String title) {
        row(activity, recyclerId, title).performClick();
        View[] screen = new View[1];
        // The fragment may be attached before its view shows the title, so both are awaited
        // together.
        assertTrue("episode screen open", Harness.await(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof EpisodeFragment) screen[0] = fragment.getView();
            }
            return screen[0] != null && Harness.texts(screen[0]).contains(title);
        }));
        return screen[0];
    }

    /** Touches the view for the given time; 0 is a tap. */
    static void press(View view, long millis) {
        long down = SystemClock.uptimeMillis();
        // Down and up share the same down time and point, so the view sees one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Running the main looper for the hold lets the view's long-press check fire when the hold
        // exceeds the long-press timeout; with 0 it does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The next service the app started, after earlier ones were cleared. */
    static Intent started() {
        // The await's result is not asserted; callers check the intent they get.
        Harness.await(() -> shadowOf(app()).peekNextStartedService() != null);
        return shadowOf(app()).getNextStartedService();
    }

    static Episode stored(Episode episode) {
        // Loads by id from storage, so it shows what the app persisted rather than the in-memory
        // episode.
        return new StorageUtil(app()).loadEpisode(episode.getId());
    }

    @Test
    public void playQueuePlayedAndWatch() throws Exception {
        MainActivity activity = launch(Harness.start() + "/feeds/1000001.xml");
        // Clearing this flag after start() brings back the buttons hint, so the showcase appears
        // when the episode screen opens.
        app().getSharedPreferences("buttons_first_time", Context.MODE_PRIVATE).edit().clear().commit();
        View screen = openEpisode(activity, R.id.new_releases_recycler, "Tabs versus spaces");
        assertTrue(Harness.texts(screen).contains("Byte Sized Tech"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The showcase is added as the last child of the content view.
        assertTrue("first-run hint", Harness.await(() -> content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView));

        // Clearing first makes started() return the intent from this press, not earlier ones.
        shadowOf(app()).clearStartedServices();
        press(screen.findViewById(R.id.play_button), 0);
        Intent play = started();
        assertEquals("com.lantetor.navcasts.start_episode", play.getAction());
        Episode episode = play.getParcelableExtra(EXTRA);
        assertEquals("Tabs versus spaces", episode.getTitle());

        screen.findViewById(R.id.add_button).performClick();
        Intent add = started();
        assertEquals("com.lantetor.navcasts.add_episode", add.getAction());
        // The whole playlist is sent, with the new episode last.
        ArrayList<Episode> playlist = (ArrayList<Episode>) add.getSerializableExtra("com.lantetor.navcasts.episodes");
        assertEquals("Tabs versus spaces", playlist.get(playlist.size() - 1).getTitle());
        assertEquals(activity.getString(R.string.episode_added), ShadowToast.getTextOfLatestToast());

        View played = screen.findViewById(R.id.played_button);
        played.performClick();
        // The description flips at once, while the stored flag is written later, hence the awaits.
        assertEquals(activity.getString(R.string.mark_as_unplayed), played.getContentDescription());
        assertTrue("stored as played", Harness.await(() -> stored(episode).getPlayed()));
        played.performClick();
        assertEquals(activity.getString(R.string.mark_as_played), played.getContentDescription());
        assertTrue("stored as unplayed", Harness.await(() -> !stored(episode).getPlayed()));

        // A long press sends to the watch instead.
        shadowOf(app()).clearStartedServices();
        // 100 ms past the long-press timeout so each press counts as a long press.
        long hold = ViewConfiguration.getLongPressTimeout() + 100;
        press(screen.findViewById(R.id.play_button), hold);
        assertEquals("Sent play message to watch", ShadowToast.getTextOfLatestToast());
        press(screen.findViewById(R.id.download_button), hold);
        assertEquals("Sent download message to watch", ShadowToast.getTextOfLatestToast());
        // Running pending work first means any service start from the long presses would be
        // recorded before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(app()).peekNextStartedService());
    }

    /** Taps download, confirms the metered prompt and hands the app's intent to the download service. */
    static ServiceController<DownloadService> download(MainActivity activity, View button) {
        shadowOf(app()).clearStartedServices();
        press(button, 0);
        // Robolectric's network is metered, so the app asks first.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.metered_confirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent start = started();
        assertEquals(DownloadService.ACTION_START, start.getAction());
        // startCommand(0, 1) runs the service on the app's intent, as the system would after
        // startService.
        return Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
    }

    /** Like Harness.await, letting animations run on. */
    static boolean animated(BooleanSupplier condition) {
        return Harness.await(() -> {
            // Each round moves the looper clock 200 ms on, so animations of the button and
            // progress ring advance between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void downloadShowsProgressThenDeletes() throws Exception {
        MainActivity activity = launch(Harness.start() + "/feeds/1000001.xml");
        View screen = openEpisode(activity, R.id.new_releases_recycler, "Hello, world");
        View button = screen.findViewById(R.id.download_button);
        CircularProgressBar progress = screen.findViewById(R.id.download_progress);
        // The episode is read from the intent the service received, so it carries the id the app
        // stored.
        Episode episode = download(activity, button).getIntent().getParcelableExtra(EXTRA);

        // Full progress together with the delete description marks a finished download.
        assertTrue("done", Harness.await(() -> progress.getProgress() == 100f
                && activity.getString(R.string.delete_download).equals(button.getContentDescription())));
        Episode done = stored(episode);
        assertEquals(4, done.getDownloadStatus());
        assertEquals(4044, new File(done.getUri()).length());

        // On a finished download the same button deletes.
        press(button, 0);
        // animated is used because the ring animates back to 0.
        assertTrue("deleted", animated(() -> stored(episode).getDownloadStatus() == 0 && progress.getProgress() == 0f
                && activity.getString(R.string.download).equals(button.getContentDescription())));
        assertFalse(new File(done.getUri()).exists());
    }

    @Test
    public void episodeWithoutDescriptionOpens() throws Exception {
        String base = Harness.start();
        File feed = File.createTempFile("feed", ".xml", app().getCacheDir());
        // The copy swaps {base} for the catalog's base URL so its links reach the catalog server,
        // and drops the first episode's description.
        Files.writeString(feed.toPath(), Files.readString(Path.of("stubs/catalog/feeds/1000001.xml")).replace("{base}", base)
                .replace("<description>The first episode: who we are and what the show is about.</description>", ""));
        // The feed is given as a file URI; the test passes if the screen opens with the title.
        openEpisode(launch(feed.toURI().toString()), R.id.new_releases_recycler, "Hello, world");
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Harness.start();
        // A copy of a catalog feed whose audio stalls half way until the test ends.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] feed = Files.readString(Path.of("stubs/catalog/feeds/1000001.xml")).replace("{base}", host).getBytes();
        server.createContext("/", exchange -> {
            boolean audio = exchange.getRequestURI().getPath().startsWith("/audio/");
            // Audio declares 4000 bytes but sends 1000, waits 1.1 s, sends another 1000 and then
            // blocks, so the download stays at half.
            exchange.sendResponseHeaders(200, audio ? 4000 : feed.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio ? new byte[1000] : feed);
                out.flush();
                if (audio) {
                    Thread.sleep(1100);
                    out.write(new byte[1000]);
                    out.flush();
                    // The release latch frees this handler when the test ends, or after 30 s.
                    release.await(30, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            // Any path other than /audio/ returns the feed, so /feed works.
            MainActivity activity = launch(host + "/feed");
            View screen = openEpisode(activity, R.id.new_releases_recycler, "Hello, world");
            View button = screen.findViewById(R.id.download_button);
            CircularProgressBar progress = screen.findViewById(R.id.download_progress);
            ServiceController<DownloadService> service = download(activity, button);
            Episode episode = service.getIntent().getParcelableExtra(EXTRA);

            // Progress strictly between 0 and 100 with the cancel description shows the download
            // is under way.
            assertTrue("under way", animated(() -> progress.getProgress() > 0f && progress.getProgress() < 100f
                    && activity.getString(R.string.cancel_download).equals(button.getContentDescription())));
            // The partial file exists on disk mid-download, so its deletion can be checked after
            // cancelling.
            String partial = stored(episode).getUri();
            assertTrue(new File(partial).exists());

            press(button, 0);
            // The app asks the service to stop; the test drove the service's lifecycle itself, so
            // it destroys it through the controller.
            assertTrue("service stopped", Harness.await(() -> shadowOf(app()).getNextStoppedService() != null));
            service.destroy();
            assertTrue("cancelled", animated(() -> stored(episode).getDownloadStatus() == 0 && progress.getProgress() == 0f
                    && activity.getString(R.string.download).equals(button.getContentDescription())));
            assertFalse(new File(partial).exists());
        } finally {
            // First: stop waits for the stalled handler, which runs on the server's own thread.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * Set by the bind connection in sheetFollowsPlayback and used by deliver.
     */
    private MediaPlayerService service;

    /** Hands the next intent the app started to the player, as the system would. */
    private void deliver(String action) {
        Intent intent = started();
        assertEquals(action, intent.getAction());
        // Calling onStartCommand on the bound instance makes started commands and bound calls
        // reach the same service object.
        service.onStartCommand(intent, 0, 1);
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the sheet takes a touch to drag it (it stays locked while nothing plays). */
    private boolean draggable(MainActivity activity) {
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // A synthetic down event; the locked sheet does not consume it, an unlocked one does.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        return LockableBottomSheetBehavior.from(sheet).onTouchEvent((CoordinatorLayout) sheet.getParent(), sheet, down);
    }

    @Test
    public void sheetFollowsPlayback() throws Exception {
        String base = Harness.start();
        // Binding returns the service Harness registered for bindService, the same instance the
        // app binds to.
        app().bindService(new Intent(app(), MediaPlayerService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = ((MediaPlayerService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // 120000 ms is two minutes, shown as the duration "02:00" and used as the progress bar's
        // maximum.
        Harness.playable(base + "/audio/1000001-3.wav", 120000);
        MainActivity activity = launch(base + "/feeds/1000001.xml");
        shadowOf(app()).clearStartedServices();
        press(row(activity, R.id.new_releases_recycler, "Why batteries age").findViewById(R.id.play_button), 0);
        // Checked before the start intent is delivered, while nothing plays yet.
        assertFalse("locked while nothing plays", draggable(activity));
        deliver(MediaPlayerService.ACTION_START_EPISODE);
        assertTrue("sheet shows the episode", Harness.await(() -> text(activity, R.id.now_playing_peek_text).equals("Why batteries age")));
        assertEquals("Why batteries age", text(activity, R.id.now_playing_title));
        assertEquals("Byte Sized Tech", text(activity, R.id.now_playing_podcast));
        assertEquals("02:00", text(activity, R.id.now_playing_duration));
        ProgressBar progress = activity.findViewById(R.id.now_playing_progress);
        assertEquals(120000, progress.getMax());
        assertTrue(draggable(activity));

        // 5.5 s of clock reads as "00:05", seconds truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("00:05", text(activity, R.id.now_playing_position));
        activity.findViewById(R.id.now_playing_forward).performClick();
        deliver(MediaPlayerService.ACTION_SEEK_FORWARD);
        // The next update, a second on, shows the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 5.5 s in, a 30 s jump and one more second give 36.5 s, shown as "00:36".
        assertEquals("00:36", text(activity, R.id.now_playing_position));
        activity.findViewById(R.id.now_playing_back).performClick();
        deliver(MediaPlayerService.ACTION_SEEK_BACKWARD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // From 36.5 s, one more second and a 10 s jump back give 27.5 s, shown as "00:27".
        assertEquals("00:27", text(activity, R.id.now_playing_position));
        // The progress bar counts milliseconds, so dividing by 1000 gives 27.
        assertEquals(27, progress.getProgress() / 1000);

        ImageButton playPause = activity.findViewById(R.id.now_playing_play_pause);
        int pause = R.drawable.ic_pause_circle_filled_white_32dp;
        // The resource id the drawable came from tells the pause and play icons apart.
        assertEquals(pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        deliver(MediaPlayerService.ACTION_PAUSE);
        // The state is checked right after delivery, and the icon follows it.
        assertEquals(MediaPlayerState.STATE_PAUSED, service.getState());
        assertEquals(R.drawable.ic_play_circle_filled_white_32dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        deliver(MediaPlayerService.ACTION_PLAY);
        assertEquals(MediaPlayerState.STATE_PLAYING, service.getState());
        assertEquals(pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Played to its end, the sheet offers to play again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        // The end state is awaited because it may only be reached after the looper runs.
        assertTrue(Harness.await(() -> service.getState() == MediaPlayerState.STATE_ENDED));
        assertEquals(R.drawable.ic_play_circle_filled_white_32dp, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }
}
