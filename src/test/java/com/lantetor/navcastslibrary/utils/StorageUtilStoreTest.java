package com.lantetor.navcastslibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.App;

import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StorageUtil's queries over what it stored, as the lists, the player and the watch read them. */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageUtil storage = new StorageUtil(context);

    /** The database connection is static: a late thread of an earlier test may have reopened that test's file. */
    @Before
    public void freshDatabase() {
        Harness.fresh();
    }

    private static Episode episode(Podcast podcast, String title, String date, boolean played, long position, int status) {
        Episode e = new Episode(title, podcast.getTitle(), "", "", "http://h/" + podcast.getTitle() + "/" + title, status == 4 ? "/files/" + title : "", date, 0, 0);
        e.initPlayed(played);
        e.setCurrentPosition(position);
        e.setDownloadStatus(status);
        podcast.getEpisodesUnsorted().add(e);
        return e;
    }

    private static List<String> titles(List<Episode> episodes) {
        List<String> out = new ArrayList<>();
        for (Episode e : episodes) out.add(e.getTitle());
        return out;
    }

    @Test
    public void queries() {
        Podcast a = new Podcast("A", "http://h/a.xml");
        episode(a, "new", "3000", false, 0, 0);
        episode(a, "played", "1000", true, 0, 0);
        episode(a, "progress", "2000", false, 5000, 0);
        episode(a, "downloaded", "4000", true, 0, 4);
        Podcast b = new Podcast("B", "http://h/b.xml");
        episode(b, "other", "2500", false, 0, 0);
        storage.addPodcast(a);
        storage.addPodcast(b);

        assertEquals(List.of("progress", "new"), titles(storage.loadUnPlayedEpisodesInPodcast(a)));
        assertEquals(List.of("played", "downloaded"), titles(storage.loadPlayedEpisodesInPodcast(a)));
        assertEquals(2, storage.loadUnPlayedCount(a));
        assertEquals(List.of("progress"), titles(storage.loadEpisodesInProgress()));
        assertEquals(List.of("downloaded"), titles(storage.loadDownloadedEpisodes()));
        assertEquals(List.of("progress", "other", "new"), titles(storage.loadNewReleases()));

        Episode found = storage.loadEpisode("http://h/A/progress");
        assertEquals("A", found.getPodcastTitle());
        assertEquals(5000, found.getCurrentPosition());
        assertTrue(found.getId() != -1);
        // what the player stores is read back by the same url
        found.initPlayed(true);
        storage.updateEpisode(found);
        assertTrue(storage.loadEpisode("http://h/A/progress").getPlayed());
        assertTrue(storage.loadEpisodesInProgress().isEmpty());
        assertNull(storage.loadEpisode("http://h/none"));
        assertNull(storage.loadEpisode((String) null));
    }

    /** load() keeps auto download, and drops (and deletes) duplicate urls and undated episodes. */
    @Test
    public void loadRules() {
        Podcast a = new Podcast("A", "http://h/a.xml");
        a.setAutoDownload(true);
        episode(a, "one", "1000", false, 0, 0);
        episode(a, "one", "2000", false, 0, 0);
        episode(a, "undated", "", false, 0, 0);
        storage.addPodcast(a);
        Podcast b = new Podcast("B", "http://h/b.xml");
        storage.addPodcast(b);

        Podcast loaded = null;
        for (Podcast p : storage.load()) {
            if (p.getId() == a.getId()) loaded = p;
            else if (p.getId() == b.getId()) assertFalse(p.getAutoDownload());
        }
        assertTrue(loaded.getAutoDownload());
        assertEquals("http://h/a.xml", loaded.getPodcastFeed());
        assertEquals(List.of("one"), titles(loaded.getEpisodesUnsorted()));
        assertEquals(1, storage.loadUnPlayedCount(a));
    }

    /** load() closes the episode cursor it opens for each podcast. */
    @Test
    public void loadClosesItsEpisodeCursors() {
        Podcast a = new Podcast("A", "http://h/a.xml");
        episode(a, "one", "1000", false, 0, 0);
        storage.addPodcast(a);
        List<Cursor> opened = new ArrayList<>();
        PodcastDBHelper database = App.database;
        App.database = new PodcastDBHelper(context) {
            @Override
            public Cursor getEpisodesInPodcast(int id) {
                Cursor cursor = super.getEpisodesInPodcast(id);
                opened.add(cursor);
                return cursor;
            }
        };
        try {
            assertEquals(1, storage.load().size());
        } finally {
            App.database = database;
        }
        assertTrue(opened.get(0).isClosed());
    }
}
