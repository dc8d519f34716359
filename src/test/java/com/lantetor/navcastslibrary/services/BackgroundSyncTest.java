/*
 * Drives the background podcast sync in two ways and checks its effects through storage and the
 * services it starts. subscribe stores catalog podcasts with a chosen number of copies of each
 * feed episode. The first test starts BackgroundSyncService and waits until three things hold: its
 * foreground notification is gone, the auto-download podcast holds the new episode with its
 * duplicate removed, and download intents appear. titles and downloads read those results back.
 * The second test checks the single persisted job the app schedules, and that running it finishes
 * and asks to be rescheduled.
 */
package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.lantetor.harness.Catalog;
import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.EpisodeFeed;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.model.PodcastFeed;
import com.lantetor.navcastslibrary.utils.IDHelper;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The background sync, started by BackgroundSyncService (the app's sync button) or the scheduled SyncJobService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    /**
     * The application is shared by the storage helper and by the started-service checks in
     * downloads().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final StorageUtil storage = new StorageUtil(app);

    /**
     * Each test starts from Harness.fresh(), so podcasts stored by one test do not leak into the
     * next.
     */
    @Before
    public void freshDatabase() {
        Harness.fresh();
    }

    @Test
    public void syncRefreshesFeedsStartsAutoDownloadsAndRemovesDuplicates() throws Exception {
        // Stored before "Chips in short supply" came out, with "The open web" twice.
        Podcast auto = subscribe("1000002", true, "The open web", "The open web");
        Podcast plain = subscribe("1000001", false);
        // startCommand passes flags 0 and start id 1. The "Syncing podcasts" notification is
        // already posted when this returns, while the sync itself finishes later.
        ServiceController<BackgroundSyncService> service = Robolectric.buildService(BackgroundSyncService.class).create().startCommand(0, 1);
        Notification syncing = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Syncing podcasts", String.valueOf(syncing.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // The three conditions are awaited together because the sync finishes asynchronously. The
        // expected list names "The open web" once, so a doubled entry or any played episode keeps
        // this false.
        boolean done = Harness.await(() -> shadowOf(service.get()).isForegroundStopped()
                && titles(auto).equals(List.of("Chips in short supply", "The open web")) && !downloads().isEmpty());
        // The message reports each part separately, so a timeout shows which condition never came
        // true.
        assertTrue("stopped " + shadowOf(service.get()).isForegroundStopped() + " titles " + titles(auto) + " downloads " + downloads(), done);
        // The podcast without auto-download was stored with every feed episode, so the sync leaves
        // its titles unchanged.
        assertEquals(List.of("Hello, world", "Tabs versus spaces", "Why batteries age"), titles(plain));
        List<String> downloads = downloads();
        // Catalog.start() is used here for its base address, as in subscribe. The audio expected
        // is feed 1000002's first episode.
        assertTrue(downloads.toString(), downloads.contains(Catalog.start() + "/audio/1000002-1.wav"));
        // No download may start for the podcast whose auto-download flag is false.
        assertTrue(downloads.toString(), downloads.stream().noneMatch(url -> url.contains("/1000001-")));
    }

    @Test
    public void appSchedulesOneSyncJobThatRunsTheSync() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // This test schedules nothing before this point, so the one pending job must come from the
        // application itself.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(new ComponentName(app, SyncJobService.class), job.getService());
        assertTrue(job.isRequireCharging() && job.isRequireDeviceIdle() && job.isPersisted());
        // A second startSync must not add a job. assertSame shows the very same JobInfo object is
        // still the pending one.
        SyncJobService.startSync();
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertSame(job, scheduler.getAllPendingJobs().get(0));

        SyncJobService sync = Robolectric.buildService(SyncJobService.class).create().get();
        // onStartJob returning true means the work goes on after the call returns, which is why
        // finishing is awaited. The job parameters are null here.
        assertTrue(sync.onStartJob(null));
        assertTrue(Harness.await(() -> shadowOf(sync).getIsJobFinished()));
        // The finished job asks to be rescheduled.
        assertTrue(shadowOf(sync).getIsRescheduleNeeded());
    }

    /** Stores the catalog podcast with the feed's episodes of these titles, as often as named (all once when none). */
    private Podcast subscribe(String id, boolean autoDownload, String... titles) throws Exception {
        String feedUrl = Catalog.start() + "/feeds/" + id + ".xml";
        // Reads the catalog feed, whose title, author and image seed the stored podcast below.
        PodcastFeed feed = new PodcastFeed(new URL(feedUrl));
        // Author and artwork as subscribing stored them: Podcast.updateEpisodes re-stores its whole
        // list (and so doubles a new episode until the next duplicate check) only when they change.
        Podcast podcast = new Podcast(IDHelper.getUniqueID(), feed.getTitle(), feed.getITunesInfo().getAuthor(), "", "", "",
                feed.getImageURL().toString(), feedUrl, new ArrayList<>(), 0, 0, autoDownload);
        for (EpisodeFeed item : feed.getEpisodes()) {
            Episode episode = Episode.createEpisodeFromFeed(app, item, podcast);
            // With no titles given, every feed episode is stored once. Otherwise each is stored as
            // often as its title is named. For example, "The open web" named twice stores that
            // same episode object twice and stores none of the other episodes.
            int copies = titles.length == 0 ? 1 : Collections.frequency(Arrays.asList(titles), episode.getTitle());
            for (int i = 0; i < copies; i++) podcast.getEpisodesUnsorted().add(episode);
        }
        // Stores the podcast together with every episode copy placed in its list.
        storage.addPodcast(podcast);
        return podcast;
    }

    /** The podcast's stored episode titles, sorted; none when any of them is marked played. */
    private List<String> titles(Podcast podcast) {
        // Any played episode empties the result, so an equality check fails instead of silently
        // ignoring played copies.
        if (!storage.loadPlayedEpisodesInPodcast(podcast).isEmpty()) return List.of();
        return storage.loadUnPlayedEpisodesInPodcast(podcast).stream().map(Episode::getTitle).sorted().collect(Collectors.toList());
    }

    /** The urls of the episodes handed to DownloadService with ACTION_START. */
    private List<String> downloads() {
        // The list of started services is copied before streaming. Only ACTION_START intents aimed
        // at DownloadService count, and each one's episode is read from its parcelable extra.
        return new ArrayList<>(shadowOf(app).getAllStartedServices()).stream()
                .filter(i -> DownloadService.ACTION_START.equals(i.getAction())
                        && i.getComponent().getClassName().equals(DownloadService.class.getName()))
                .map(i -> i.<Episode>getParcelableExtra("com.lantetor.navcasts.episode").getUrl())
                .collect(Collectors.toList());
    }
}
