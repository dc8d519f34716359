package com.lantetor.navcastslibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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

    /** Held as the system holds a started service: its feed task keeps only a weak reference. */
    private SyncService service;

    private void start(String action, String feed, Uri data) {
        Intent intent = new Intent(action).putExtra(SyncService.Companion.getEXTRA_FEED(), feed).setData(data);
        service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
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

    /** A feed with neither an iTunes author nor an iTunes image, only the RSS image. */
    @Test
    public void subscribeWithoutITunesAuthorOrImage() throws Exception {
        String base = Catalog.start();
        String text = new String(new URL(base + "/feeds/1000003.xml").openStream().readAllBytes(), StandardCharsets.UTF_8);
        byte[] xml = Arrays.stream(text.split("\n")).filter(l -> !l.contains("<itunes:author>") && !l.contains("<itunes:image"))
                .collect(Collectors.joining("\n")).getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            start(SyncService.Companion.getACTION_SUBSCRIBE(), feed, null);
            assertTrue(Harness.await(() -> stored(feed).size() == 1));
            assertEquals("", stored(feed).get(0).getArtist());
            assertEquals(base + "/art/1000003.png", stored(feed).get(0).getFullImage());
        } finally {
            server.stop(0);
        }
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

    /** A document provider's stream that reports fewer bytes available than it holds, as a pipe does. */
    @Test
    public void importFromAStreamThatArrivesInParts() throws Exception {
        Podcast a = new Podcast("A", "http://h/a.xml");
        storage.addPodcast(a);
        byte[] opml = Files.readAllBytes(OPMLHelper.CreateOPML(context).toPath());
        storage.DeletePodcast(a);
        Uri uri = Uri.parse("content://com.example.documents/document/backup.opml");
        shadowOf(context.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(opml, 0, 10), new ByteArrayInputStream(opml, 10, opml.length - 10)));
        start(SyncService.Companion.getACTION_IMPORT(), null, uri);
        assertTrue(Harness.await(() -> stored(a.getPodcastFeed()).size() == 1));
    }
}
