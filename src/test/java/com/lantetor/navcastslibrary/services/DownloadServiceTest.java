/*
 * Robolectric tests that drive DownloadService through the intents it receives (starts from
 * DownloadStarter, cancels, retries, and the summary notification's delete intent) and check what
 * it does by reading its broadcasts, the episodes StorageUtil loads back, the posted notifications
 * and the shadowed connectivity state. A local HttpServer serves the test episodes: /slow blocks
 * after its first chunk on the shared release latch, and /flaky answers 404 while the shared
 * failing flag is set and counts each request in flakyHits. One ServiceController is built by the
 * first start() and reused by every later intent. @After destroys the service before opening the
 * latch and stopping the server.
 */
package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.lantetor.harness.Catalog;
import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.EpisodeFeed;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.model.PodcastFeed;
import com.lantetor.navcastslibrary.utils.DownloadStarter;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

/** DownloadService started with the intents the app, the watch listener and its own notifications send. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Extra key for the episode in the service's intents and broadcasts: start and cancel intents
     * carry the Episode object, while retry intents and the broadcasts carry its int id.
     */
    private static final String EPISODE = "com.lantetor.navcasts.episode";
    /** The id of the completed-downloads summary. */
    private static final int SUMMARY = 489621;

    private final Application app = RuntimeEnvironment.getApplication();
    private final StorageUtil storage = new StorageUtil(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Starts true, so every /flaky request fails until a test clears it.
     */
    private final AtomicBoolean failing = new AtomicBoolean(true);
    /**
     * Counts every /flaky request, including the ones answered with 404.
     */
    private final AtomicInteger flakyHits = new AtomicInteger();
    /**
     * A single count, so once counted down it stays open and every later /slow request runs
     * straight through; each request waits at most 10 s on it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Null until start() first runs; after that start() reuses it so later intents reach the same
     * service instance.
     */
    private ServiceController<DownloadService> service;

    /**
     * /slow?ms=N sends one chunk, waits for release, then 19 more over N ms; /flaky answers 404
     * while failing is set, else a small file.
     */
    @Before
    public void serve() throws Exception {
        // Runs first, so each test starts from the state Harness.fresh() leaves.
        Harness.fresh();
        // Port 0 lets the system choose a free port, which subscribe() reads back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow", exchange -> {
            // The query is "ms=N", and substring(3) drops "ms=": for "/slow?ms=2000" this parses
            // 2000.
            int ms = Integer.parseInt(exchange.getRequestURI().getQuery().substring(3));
            // Declares exactly the 20 × 512 = 10240 bytes the loop writes, so a reader sees how
            // large the file is.
            exchange.sendResponseHeaders(200, 20 * 512);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 20; i++) {
                    out.write(new byte[512]);
                    out.flush();
                    // Only the first chunk waits on the latch; each later chunk waits ms/20, so
                    // ms=2000 spreads the remaining 19 chunks over about 1900 ms and ms=0 sends
                    // them at once.
                    if (i == 0) release.await(10, TimeUnit.SECONDS);
                    else Thread.sleep(ms / 20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // Because HttpServer matches contexts by path prefix, "/flaky2" is also served here and
        // shares failing and flakyHits.
        server.createContext("/flaky", exchange -> {
            flakyHits.incrementAndGet();
            // A length of -1 sends the 404 with no body; the success case declares the three bytes
            // written next.
            exchange.sendResponseHeaders(failing.get() ? 404 : 200, failing.get() ? -1 : 3);
            if (!failing.get()) exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Destroying first stops the service's downloads before the server goes away; it is null
        // when the test never started one.
        if (service != null) service.destroy();
        // Frees any /slow handler still waiting, so no server thread sits on the latch for the
        // rest of its 10 s.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadWritesTheFileAndStoresStatusAndUri() throws Exception {
        // With no paths, only the catalog feed's episodes are stored.
        Episode episode = find(subscribe(), "Chips in short supply");
        start(episode);
        // With its one download done, the service stops itself.
        assertTrue(Harness.await(() -> shadowOf(service.get()).isStoppedBySelf()));

        Episode stored = storage.loadEpisode(episode.getId());
        // Status 4 is what these tests read as downloaded; 1 is downloading and 0 is not
        // downloaded.
        assertEquals(4, stored.getDownloadStatus());
        // Path pattern: external storage, then Podcasts, the podcast title and the episode title
        // with .mp3.
        File file = new File(Environment.getExternalStorageDirectory(), "Podcasts/Tech Tonight/Chips in short supply.mp3");
        assertEquals(file.getPath(), stored.getUri());
        // The file on disk must match, byte for byte, the stub audio the catalog serves for this
        // episode.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/catalog/audio/1000002-2.wav")), Files.readAllBytes(file.toPath()));
        assertEquals(List.of(episode.getId()), started());
        assertTrue(progress(episode).contains(100));
        assertEquals("Download Completed", text(notification(SUMMARY), Notification.EXTRA_TITLE));
        assertEquals("Chips in short supply", text(notification(SUMMARY), Notification.EXTRA_TEXT));

        // Asked for again while Fetch holds it finished, as the watch may: it stays downloaded.
        start(stored);
        // A second 100 for the same episode shows the repeated request was answered as finished.
        assertTrue(Harness.await(() -> progress(episode).stream().filter(p -> p == 100).count() == 2));
        assertEquals(4, storage.loadEpisode(episode.getId()).getDownloadStatus());

        // Dismissing the summary forgets the finished download, so asking again downloads anew.
        service.withIntent(shadowOf(notification(SUMMARY).deleteIntent).getSavedIntent()).startCommand(0, 2);
        start(episode);
        // A second DOWNLOAD_STARTED means the episode is downloaded again rather than reported
        // finished.
        assertTrue(Harness.await(() -> started().size() == 2));
    }

    @Test
    public void runningDownloadAskedForAgainGoesOnAndReportsItsProgress() throws Exception {
        // ms=2000 keeps the download running for about two seconds after release, long enough for
        // progress between 0 and 100 to be broadcast.
        Episode slow = find(subscribe("/slow?ms=2000"), "Slow");
        start(slow);
        // Waiting for the start broadcast makes sure the second request below reaches a download
        // that is already running.
        assertTrue(Harness.await(() -> !started().isEmpty()));
        // As the watch asks for it again.
        start(storage.loadEpisode(slow.getId()));
        // Lets the server send the remaining 19 chunks.
        release.countDown();
        assertTrue(Harness.await(() -> storage.loadEpisode(slow.getId()).getDownloadStatus() == 4));
        assertNull(error());

        List<Integer> progress = progress(slow);
        // The progress list is the assertion message, so a failure shows what was broadcast.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p > 0 && p < 100));
        // The download notification shows the progress it broadcast.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        // The progress on the last foreground notification must be one of the broadcast values,
        // and its sub text that value with a percent sign, e.g. 37 shows as "37%".
        int shown = running.extras.getInt(Notification.EXTRA_PROGRESS);
        assertTrue(progress.contains(shown));
        assertEquals(shown + "%", text(running, Notification.EXTRA_SUB_TEXT));
    }

    @Test
    public void cancelStopsOnlyThatDownload() throws Exception {
        // "/slower" is served by the /slow context; both wait on the same latch, so neither gets
        // past its first chunk before release.
        List<Episode> episodes = subscribe("/slow?ms=0", "/slower?ms=0");
        Episode slow = find(episodes, "Slow");
        Episode queued = find(episodes, "Slower");
        start(slow);
        start(queued);
        // Stored as downloading, so the episode screen offers to cancel and a sync leaves it alone.
        assertTrue(Harness.await(() -> !started().isEmpty() && storage.loadEpisode(queued.getId()).getDownloadStatus() == 1));
        assertEquals(1, storage.loadEpisode(slow.getId()).getDownloadStatus());
        // As the episode screen cancels it.
        service.withIntent(new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_CANCEL).putExtra(EPISODE, slow))
                .startCommand(0, 3);
        // A cancel is reported as progress 0 for that episode only.
        assertTrue(Harness.await(() -> progress(slow).contains(0)));
        assertEquals(0, storage.loadEpisode(slow.getId()).getDownloadStatus());
        release.countDown();
        // The remaining episode still finishes once released, and the service stops itself only
        // after that.
        assertTrue(Harness.await(() -> storage.loadEpisode(queued.getId()).getDownloadStatus() == 4 && shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void cancelAfterUnsubscribingStopsTheService() throws Exception {
        Episode slow = find(subscribe("/slow?ms=0"), "Slow");
        start(slow);
        assertTrue(Harness.await(() -> !started().isEmpty()));
        // Unsubscribed while it downloads, then cancelled on the episode screen still open.
        for (Podcast podcast : storage.load()) storage.DeletePodcast(podcast);
        // The cancel names an episode whose podcast is no longer stored; the service must still
        // stop itself.
        service.withIntent(new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_CANCEL).putExtra(EPISODE, slow))
                .startCommand(0, 2);
        assertTrue(Harness.await(() -> shadowOf(service.get()).isStoppedBySelf()));
    }

    @Test
    public void failedDownloadShowsAnErrorWhoseRetryDownloadsIt() throws Exception {
        Episode flaky = find(subscribe("/flaky"), "Flaky");
        start(flaky);
        // The retry intent of the error notification, sent until an error is shown: the first
        // failures in a row stay quiet.
        Intent retry = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_RETRY).putExtra(EPISODE, flaky.getId());
        // Each poll that finds no error notification sends another retry, so the service keeps
        // failing until it decides to show one.
        assertTrue(Harness.await(() -> {
            if (error() != null) return true;
            service.withIntent(retry).startCommand(0, 2);
            return false;
        }));
        // At least 12 requests reached /flaky before the error appeared; the request count is in
        // the message for a failure.
        assertTrue("attempts " + flakyHits, flakyHits.get() >= 12);
        Notification error = error();
        assertEquals("REQUEST_NOT_SUCCESSFUL", text(error, Notification.EXTRA_TEXT));
        assertEquals("Retry", error.actions[0].title.toString());

        // Its Retry action, once the file is there.
        failing.set(false);
        // The intent inside the action's PendingIntent, as a tap would deliver it.
        Intent again = shadowOf(error.actions[0].actionIntent).getSavedIntent();
        assertEquals(retry.getAction(), again.getAction());
        assertEquals(flaky.getId(), again.getIntExtra(EPISODE, -1));
        // Resends the retry on each poll until the episode is stored as downloaded.
        assertTrue(Harness.await(() -> {
            if (storage.loadEpisode(flaky.getId()).getDownloadStatus() == 4) return true;
            service.withIntent(again).startCommand(0, 3);
            return false;
        }));
    }

    /** The older of two error notifications retries its own episode. */
    @Test
    public void eachErrorRetriesItsOwnEpisode() throws Exception {
        // The two episodes are titled "Flaky" and "Flaky2" and share the one failing flag.
        List<Episode> episodes = subscribe("/flaky", "/flaky2");
        Episode first = find(episodes, "Flaky");
        Episode second = find(episodes, "Flaky2");
        start(first);
        // The first episode must show its own error before the second starts, so the two errors
        // get different times.
        failUntilError(first, 1);
        start(second);
        failUntilError(second, 2);
        // errors() sorts by post time, so index 0 is the first episode's error.
        Intent retry = shadowOf(errors().get(0).actions[0].actionIntent).getSavedIntent();
        assertEquals(first.getId(), retry.getIntExtra(EPISODE, -1));
    }

    /** Sends the episode's retry, as the user would, until the error notifications number count. */
    private void failUntilError(Episode episode, int count) {
        // Carries the int id, as the error notification's retry does.
        Intent retry = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_RETRY).putExtra(EPISODE, episode.getId());
        assertTrue(Harness.await(() -> {
            if (errors().size() == count) return true;
            service.withIntent(retry).startCommand(0, 2);
            return false;
        }));
    }

    @Test
    public void destroyReleasesTheWiFiRequestAndBinding() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only created and never started: creation alone registers the network callbacks checked
        // below.
        service = Robolectric.buildService(DownloadService.class).create();
        // Unmetered Wi-Fi comes up.
        new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()).forEach(c -> c.onAvailable(ShadowNetwork.newInstance(7)));
        // Shadow networks compare by id, so a fresh instance with id 7 equals the one the service
        // bound.
        assertEquals(ShadowNetwork.newInstance(7), connectivity.getBoundNetworkForProcess());
        service.destroy();
        // Cleared so @After does not destroy the service a second time.
        service = null;
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
    }

    /**
     * Stores the catalog's "Tech Tonight" with its feed's episodes, plus one episode for each path
     * of this test's server, titled after it; returns the stored episodes.
     */
    private List<Episode> subscribe(String... paths) throws Exception {
        // Feed 1000002 on the catalog server is the "Tech Tonight" podcast.
        String feedUrl = Catalog.start() + "/feeds/1000002.xml";
        PodcastFeed feed = new PodcastFeed(new URL(feedUrl));
        Podcast podcast = new Podcast(feed.getTitle(), feedUrl);
        for (EpisodeFeed item : feed.getEpisodes()) {
            podcast.getEpisodesUnsorted().add(Episode.createEpisodeFromFeed(app, item, podcast));
        }
        for (String path : paths) {
            // Title from path: "/slow?ms=2000" gives "S" + "low" = "Slow", and "/flaky2" gives
            // "Flaky2".
            String title = path.substring(1, 2).toUpperCase() + path.substring(2).replaceAll("\\?.*", "");
            // Each added episode downloads from this test's server on the port chosen at startup.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
            podcast.getEpisodesUnsorted().add(new Episode(title, feed.getTitle(), "", "", url, "", "1740000000000", 0, 0));
        }
        storage.addPodcast(podcast);
        // Loaded back after storing, so the tests work with the ids and fields the storage holds.
        return storage.loadUnPlayedEpisodesInPodcast(podcast);
    }

    /** Sends the intent DownloadStarter sends, as a sync or the watch does: it starts the service, or reaches the running one. */
    private void start(Episode episode) {
        // DownloadStarter only asks for the service to start; Robolectric records that intent,
        // which the next line takes.
        new DownloadStarter(app, episode).start();
        Intent intent = shadowOf(app).getNextStartedService();
        // The first call builds and creates the service with start id 1; later calls send the
        // intent to the same service with start id 2.
        service = service == null ? Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1)
                : service.withIntent(intent).startCommand(0, 2);
    }

    private static Episode find(List<Episode> episodes, String title) {
        // Throws NoSuchElementException if no episode has that title.
        return episodes.stream().filter(e -> e.getTitle().equals(title)).findFirst().get();
    }

    /** The episode ids of the DOWNLOAD_STARTED broadcasts. */
    private List<Integer> started() {
        // An intent without the extra gives -1.
        return broadcasts(DownloadService.DOWNLOAD_STARTED).stream().map(i -> i.getIntExtra(EPISODE, -1)).collect(Collectors.toList());
    }

    /** The positions UPDATE_PROGRESS broadcast for the episode. */
    private List<Integer> progress(Episode episode) {
        // The position extra holds the percent reported; -1 if an intent lacks it.
        return broadcasts(DownloadService.UPDATE_PROGRESS).stream().filter(i -> i.getIntExtra(EPISODE, -1) == episode.getId())
                .map(i -> i.getIntExtra("com.lantetor.navcasts.position", -1)).collect(Collectors.toList());
    }

    /** A copy, as the service also broadcasts from its worker threads. */
    private List<Intent> broadcasts(String action) {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private Notification notification(int id) {
        // Null when nothing is posted under that id.
        return shadowOf(notifications).getNotification(id);
    }

    private Notification error() {
        // Null when no error notification is posted yet, which the polling loops rely on.
        return errors().stream().findFirst().orElse(null);
    }

    /** The error notifications, oldest first. */
    private List<Notification> errors() {
        // Error notifications are recognised by their "Download Error" title.
        return shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Download Error".equals(text(n, Notification.EXTRA_TITLE)))
                .sorted((a, b) -> Long.compare(a.when, b.when)).collect(Collectors.toList());
    }

    private static String text(Notification notification, String extra) {
        // String.valueOf turns a missing extra into the string "null" instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(extra));
    }
}
