/*
 * Feeds DataListenerService hand-built watch messages and data items, then checks what it starts,
 * stores or writes. setUp records the threads already alive, resets storage, stores one podcast of
 * two episodes (the second with a local path), routes uncaught exceptions into thrown, and creates
 * the service. Each test then calls onMessageReceived or onDataChanged. Results are read from the
 * shadow application's started-service queue through nextStarted, or from storage through stored,
 * awaiting them with Harness.await. workersDone waits until no thread started after setUp runs
 * library code, so a test can then check that nothing more was started or thrown.
 */
package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;


import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * DataListenerService handed the messages and data items the watch sends, with a stored podcast of
 * two episodes (the second downloaded). Without Play Services the replies fail fast.
 */
@RunWith(RobolectricTestRunner.class)
public class DataListenerServiceTest {
    /**
     * These URLs are the stored feed and episode keys that the messages and data items refer to.
     */
    private static final String FEED = "http://127.0.0.1:1/feeds/wear.xml";
    private static final String URL1 = "http://127.0.0.1:1/audio/wear-1.wav";
    private static final String URL2 = "http://127.0.0.1:1/audio/wear-2.wav";
    private static final String FEED3 = "http://127.0.0.1:1/feeds/tips.xml";
    private static final String URL3 = "http://127.0.0.1:1/audio/tips-1.wav";

    /**
     * Worker threads add to this list through the uncaught-exception handler, so the list is
     * synchronized.
     */
    private final List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private ShadowApplication shadowApp;
    private DataListenerService service;
    /**
     * Threads alive before the test, which busy() skips so leftovers from earlier tests never
     * count as work.
     */
    private Set<Thread> earlier;

    @Before
    public void setUp() {
        // Taken first, before anything in the test can start a thread. This also puts the test's
        // own thread in earlier.
        earlier = Thread.getAllStackTraces().keySet();
        app = RuntimeEnvironment.getApplication();
        Harness.fresh();
        shadowApp = shadowOf(app);
        // An exception on any thread without its own handler lands in thrown instead of vanishing;
        // tearDown removes the handler again.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        ArrayList<Episode> episodes = new ArrayList<>();
        episodes.add(new Episode("Wear one", "Wear Cast", "", "first", URL1, "", "1600000000000", 0, 0));
        Episode downloaded = new Episode("Wear two", "Wear Cast", "", "second", URL2, "/sdcard/wear-2.wav", "1600000100000", 0, 0);
        // The second episode gets download status 4 and a local path, which the play test expects
        // to be handed on as its uri.
        downloaded.setDownloadStatus(4);
        episodes.add(downloaded);
        new StorageUtil(app).addPodcast(new Podcast(77, "Wear Cast", "Ann", "about", "", "", "", FEED, episodes, 0, 0, false));
        service = Robolectric.buildService(DataListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        // Cleared so later test classes do not report into this instance's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void subscribeAndUnsubscribeMessagesStartSyncService() {
        // The message data is just the feed URL as UTF-8 bytes.
        service.onMessageReceived(message("/subscribe", FEED));
        assertSync(nextStarted(), SyncService.Companion.getACTION_SUBSCRIBE());
        service.onMessageReceived(message("/unsubscribe", FEED));
        assertSync(nextStarted(), SyncService.Companion.getACTION_UNSUBSCRIBE());
    }

    @Test
    public void downloadAndPlayMessagesStartTheirServicesForStoredEpisodesOnly() {
        service.onMessageReceived(message("/download_episode", URL1));
        Intent download = nextStarted();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(DownloadService.ACTION_START, download.getAction());
        Episode toDownload = download.getParcelableExtra("com.lantetor.navcasts.episode");
        assertEquals(URL1, toDownload.getUrl());
        // An id above zero is required, so the episode handed on must be the stored one, not one
        // built from the URL alone.
        assertTrue(toDownload.getId() > 0);

        service.onMessageReceived(message("/play_episode", URL2));
        Intent play = nextStarted();
        assertEquals(MediaPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(MediaPlayerService.ACTION_START_EPISODE, play.getAction());
        Episode toPlay = play.getParcelableExtra(MediaPlayerService.EXTRA_EPISODE);
        // The uri is the downloaded episode's local path, so playback is pointed at the file.
        assertEquals("/sdcard/wear-2.wav", toPlay.getUri());

        // Neither URL matches a stored episode, so neither message may start anything.
        service.onMessageReceived(message("/play_episode", "http://127.0.0.1:1/unknown.wav"));
        service.onMessageReceived(message("/download_episode", "http://127.0.0.1:1/unknown.wav"));
        // Waiting for the handlers' threads first means a late start would still be caught by the
        // null check below.
        assertTrue(workersDone());
        assertNull(shadowApp.peekNextStartedService());
    }

    @Test
    public void updatePlayedMessageAndDataItemStoreTheEpisode() {
        // The data is "url>played>position". This example marks URL1 played at position 90000.
        service.onMessageReceived(message("/update_played", URL1 + ">true>90000"));
        assertTrue(Harness.await(() -> stored(URL1).getPlayed() && stored(URL1).getCurrentPosition() == 90000));

        // A position that is no number is skipped.
        service.onMessageReceived(message("/update_played", URL1 + ">false>soon"));
        // Once the handlers are done, the played flag is still true, which shows the whole
        // malformed update was skipped, not only its position.
        assertTrue(workersDone());
        assertTrue(stored(URL1).getPlayed());

        // The data item form uses the same path but carries the URL, played flag and position
        // under named keys.
        PutDataMapRequest request = PutDataMapRequest.create("/update_played");
        request.getDataMap().putString(DataListenerService.EPISODE_URL_KEY, URL1);
        request.getDataMap().putBoolean(DataListenerService.EPISODE_PLAYED_KEY, false);
        request.getDataMap().putLong(DataListenerService.EPISODE_POSITION_KEY, 1234);
        service.onDataChanged(buffer(request));
        assertTrue(Harness.await(() -> !stored(URL1).getPlayed() && stored(URL1).getCurrentPosition() == 1234));
        assertTrue(workersDone());
        // Neither the malformed message nor the data item raised an exception on any thread.
        assertTrue(thrown.isEmpty());
    }

    @Test
    public void subscribeAndUnsubscribeDataItemsStartSyncService() {
        PutDataMapRequest subscribe = PutDataMapRequest.create("/subscribe");
        // Data items name the feed under PODCAST_FEED_KEY rather than in raw bytes.
        subscribe.getDataMap().putString(DataListenerService.PODCAST_FEED_KEY, FEED);
        service.onDataChanged(buffer(subscribe));
        assertSync(nextStarted(), SyncService.Companion.getACTION_SUBSCRIBE());

        PutDataMapRequest unsubscribe = PutDataMapRequest.create("/unsubscribe");
        unsubscribe.getDataMap().putString(DataListenerService.PODCAST_FEED_KEY, FEED);
        service.onDataChanged(buffer(unsubscribe));
        assertSync(nextStarted(), SyncService.Companion.getACTION_UNSUBSCRIBE());
    }

    @Test
    public void updateAllPlayedMarksEveryEpisodeOfThePodcast() {
        // The data is the podcast title, then ">", then the played flag. Every stored episode of
        // that podcast is marked.
        service.onMessageReceived(message("/update_all_played", "Wear Cast>true"));
        assertTrue(Harness.await(() -> stored(URL1).getPlayed() && stored(URL2).getPlayed()));
    }

    @Test
    public void updateAllPlayedFindsAPodcastWhoseTitleHoldsTheSeparator() {
        ArrayList<Episode> episodes = new ArrayList<>();
        episodes.add(new Episode("Tip one", "Tips > Tricks", "", "first", URL3, "", "1600000000000", 0, 0));
        new StorageUtil(app).addPodcast(new Podcast(78, "Tips > Tricks", "Ann", "about", "", "", "", FEED3, episodes, 0, 0, false));
        // Passes only if the message is split so that the whole "Tips > Tricks" stays the title
        // and only the trailing flag is read as the flag.
        service.onMessageReceived(message("/update_all_played", "Tips > Tricks>true"));
        assertTrue(Harness.await(() -> stored(URL3).getPlayed()));
    }

    @Test
    public void subscriptionRequestWritesTheOpmlAndReceivedOpmlIsImported() throws Exception {
        // The request writes an OPML backup into the cache's backups folder, so its non-empty
        // length is awaited.
        service.onMessageReceived(message("/request_subscriptions", "request"));
        File opml = new File(app.getCacheDir(), "backups/NavCasts Subscriptions.opml");
        assertTrue(Harness.await(() -> opml.length() > 0));
        assertTrue(workersDone());
        String text = new String(Files.readAllBytes(opml.toPath()), StandardCharsets.UTF_8);
        // The backup must list the stored podcast by its title and feed URL.
        assertTrue(text, text.contains("text=\"Wear Cast\"") && text.contains("xmlUrl=\"" + FEED + "\""));

        // The watch sends back a backup; it is written through the FileProvider and imported.
        byte[] backup = "<opml version=\"1.0\"><body><outline text=\"Other\" xmlUrl=\"http://127.0.0.1:1/o.xml\"/></body></opml>".getBytes(StandardCharsets.UTF_8);
        // The message data is the OPML text itself. The service starts SyncService with
        // ACTION_IMPORT and a content URI under the FileProvider authority.
        service.onMessageReceived(message("/receive_subscriptions", new String(backup, StandardCharsets.UTF_8)));
        Intent imported = nextStarted();
        assertEquals(SyncService.Companion.getACTION_IMPORT(), imported.getAction());
        assertEquals("com.lantetor.fileprovider", imported.getData().getAuthority());
        // Reading through the content resolver shows the exact bytes sent arrived in the shared
        // file.
        try (InputStream in = app.getContentResolver().openInputStream(imported.getData())) {
            assertArrayEquals(backup, IOUtils.toByteArray(in));
        }
        // A second, shorter one replaces it whole.
        byte[] shorter = "<opml version=\"1.0\"><body/></opml>".getBytes(StandardCharsets.UTF_8);
        // Comparing every byte of a shorter payload shows that no tail of the first backup is left
        // behind.
        service.onMessageReceived(message("/receive_subscriptions", new String(shorter, StandardCharsets.UTF_8)));
        try (InputStream in = app.getContentResolver().openInputStream(nextStarted().getData())) {
            assertArrayEquals(shorter, IOUtils.toByteArray(in));
        }

        // Downloads are answered to the watch; the failed send must end quietly.
        service.onMessageReceived(message("/request_downloads", "request"));
        // Only after every worker has ended can thrown be trusted to be complete.
        assertTrue(workersDone());
        assertTrue(thrown.toString(), thrown.isEmpty());
    }

    @Test
    public void sendCallsEndQuietlyWithoutWatch() {
        Episode episode = stored(URL1);
        // All three static senders run with no watch connected.
        DataListenerService.Companion.sendUpdatePlayed(episode);
        DataListenerService.Companion.sendPlay(app, episode);
        DataListenerService.Companion.SendSubscriptionRequest(app);
        assertTrue(workersDone());
        assertTrue(thrown.toString(), thrown.isEmpty());
        // After the failed sends, the synced-episodes queue in settings is empty.
        assertTrue(SettingsUtil.INSTANCE.getSyncedEpisodesQueue().isEmpty());
    }

    private Episode stored(String url) {
        // A new StorageUtil on each call, so every read reflects the current database state.
        return new StorageUtil(app).loadEpisode(url);
    }

    /**
     * Checks that the intent targets SyncService with the given action and carries FEED as its
     * feed extra.
     */
    private static void assertSync(Intent started, String action) {
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals(action, started.getAction());
        assertEquals(FEED, started.getStringExtra(SyncService.Companion.getEXTRA_FEED()));
    }

    private Intent nextStarted() {
        // The handler may start the service from another thread, so its arrival is awaited.
        // getNextStartedService then removes it, so the next call sees the following start.
        assertTrue(Harness.await(() -> shadowApp.peekNextStartedService() != null));
        return shadowApp.getNextStartedService();
    }

    /**
     * Waits until no thread of this test runs library code any more (the handlers' worker threads
     * have ended). Threads of earlier tests are left out: a Wearable task pending when a test ends
     * is never answered.
     */
    private boolean workersDone() {
        // The array lets the lambda keep a counter of consecutive idle checks. Any busy check
        // resets it to zero, and five idle checks in a row count as done; for example, busy, idle,
        // idle, busy, then five idle checks.
        int[] quiet = {0};
        return Harness.await(() -> (busy() ? (quiet[0] = 0) : ++quiet[0]) >= 5);
    }

    private boolean busy() {
        // A thread is busy when any frame of its stack lies in the library package. The test's own
        // thread also has such frames, but it sits in earlier and is skipped.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (earlier.contains(entry.getKey())) continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("com.lantetor.navcastslibrary")) return true;
            }
        }
        return false;
    }

    private static MessageEvent message(String path, String data) {
        // A fixed request id and source node, with the data encoded as UTF-8 bytes.
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            @Override public byte[] getData() { return data.getBytes(StandardCharsets.UTF_8); }
            @Override public String getSourceNodeId() { return "watch"; }
        };
    }

    /** One changed data item, as the data layer hands it over. */
    private static DataEventBuffer buffer(PutDataMapRequest request) {
        // Built from a real PutDataRequest, so the service decodes the same data-map bytes the
        // data layer would deliver.
        PutDataRequest put = request.asPutDataRequest();
        DataItem item = new DataItem() {
            // The URI keeps the request's path, which names the action, under a host named watch.
            @Override public Uri getUri() { return Uri.parse("wear://watch" + put.getUri().getPath()); }
            @Override public byte[] getData() { return put.getData(); }
            // setData ignores its argument, so the item's bytes stay those of the request.
            @Override public DataItem setData(byte[] data) { return this; }
            @Override public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            @Override public DataItem freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            @Override public DataItem getDataItem() { return item; }
            @Override public int getType() { return DataEvent.TYPE_CHANGED; }
            @Override public DataEvent freeze() { return this; }
            @Override public boolean isDataValid() { return true; }
        };
        // An empty DataHolder backs the buffer, and the overridden iterator makes the service see
        // exactly this one event.
        return new DataEventBuffer(DataHolder.empty(0)) {
            @Override public Iterator<DataEvent> iterator() { return Collections.singletonList(event).iterator(); }
        };
    }
}
