package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lantetor.harness.Catalog;
import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.OPMLHelper;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SyncService started with the intents the watch listener and MainActivity send. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StorageUtil storage = new StorageUtil(context);

    /** The database connection is static: a late thread of an earlier test may have reopened that test's file. */
    @Before
    public void freshDatabase() {
        Harness.fresh();
    }

    private static void start(String action, String feed, Uri data) {
        Intent intent = new Intent(action).putExtra(SyncService.Companion.getEXTRA_FEED(), feed).setData(data);
        Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1);
    }

    /** The podcasts stored under this feed. */
    private List<Podcast> stored(String feed) {
        List<Podcast> out = new ArrayList<>();
        for (Podcast p : storage.load()) if (p.getPodcastFeed().equals(feed)) out.add(p);
        return out;
    }

    @Test
    public void subscribe() {
        String base = Catalog.start();
        String feed = base + "/feeds/1000003.xml";
        start(SyncService.Companion.getACTION_SUBSCRIBE(), feed, null);
        assertTrue(Harness.await(() -> stored(feed).size() == 1));
        Podcast podcast = stored(feed).get(0);
        assertEquals("The Laugh Track", podcast.getTitle());
        assertEquals("Milo Grant", podcast.getArtist());
        assertEquals(base + "/art/1000003.png", podcast.getFullImage());
    }

    @Test
    public void unsubscribe() {
        Podcast a = new Podcast("A", "http://h/a.xml");
        a.getEpisodesUnsorted().add(new Episode("one", "A", "", "", "http://h/a1.wav", "", "1000", 0, 0));
        storage.addPodcast(a);
        storage.addPodcast(new Podcast("B", "http://h/b.xml"));
        start(SyncService.Companion.getACTION_UNSUBSCRIBE(), "http://h/a.xml", null);
        assertTrue(Harness.await(() -> stored("http://h/a.xml").isEmpty()));
        assertEquals(1, stored("http://h/b.xml").size());
        assertNull(storage.loadEpisode("http://h/a1.wav"));
    }

    /** What OPMLHelper exports (the watch's backup) comes back through the import, without doubling what is still stored. */
    @Test
    public void importExported() {
        Podcast a = new Podcast("Café & Co", "http://h/a.xml?x=1&y=2");
        Podcast b = new Podcast("B", "http://h/b.xml");
        storage.addPodcast(a);
        storage.addPodcast(b);
        File file = OPMLHelper.CreateOPML(context);
        storage.DeletePodcast(a);
        Uri uri = FileProvider.getUriForFile(context, "com.lantetor.fileprovider", file);
        start(SyncService.Companion.getACTION_IMPORT(), null, uri);
        assertTrue(Harness.await(() -> stored(a.getPodcastFeed()).size() == 1));
        assertEquals("Café & Co", stored(a.getPodcastFeed()).get(0).getTitle());
        assertEquals(1, stored(b.getPodcastFeed()).size());
    }
}
