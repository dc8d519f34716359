package com.lantetor.navcastslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantetor.harness.Catalog;
import com.lantetor.harness.Harness;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Subscribing from a feed: the preview popup's add button (loadEpisodes) and the podcast screen's refresh (newLoadEpisodes). */
@RunWith(RobolectricTestRunner.class)
public class PodcastFeedTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The database connection is static: a late thread of an earlier test may have reopened that test's file. */
    @Before
    public void freshDatabase() {
        Harness.fresh();
    }

    /** The one stored podcast of this feed (a test's late threads may store others). */
    private Podcast stored(String feed) {
        Podcast found = null;
        for (Podcast p : new StorageUtil(context).load()) {
            if (p.getPodcastFeed().equals(feed)) {
                assertNull(found);
                found = p;
            }
        }
        return found;
    }

    private static List<String> titles(List<Episode> episodes, boolean played) {
        List<String> out = new ArrayList<>();
        for (Episode e : episodes) if (e.getPlayed() == played) out.add(e.getTitle());
        return out;
    }

    /** Shows the result in the preview's layout, which holds its views as the popup does: the task keeps only weak references. */
    private void preview(PodcastSearchResult result, FrameLayout main, ProgressBar adding, ProgressBar loading, ImageView button, TextView description) {
        TextView[] texts = {new TextView(context), new TextView(context), description};
        for (View view : new View[]{adding, loading, button, texts[0], texts[1], description}) main.addView(view);
        result.setToColors(main, new ProgressBar[]{adding, loading}, button, texts, new ArrayList<>());
    }

    /** Whether the preview shows the artwork's colours rather than the standard ones. */
    private boolean coloured(View main) {
        int standard = context.getColor(com.example.navcastslibrary.R.color.dark_background);
        return main.getBackground() instanceof ColorDrawable && ((ColorDrawable) main.getBackground()).getColor() != standard;
    }

    /** A chart result (no feed url) in the preview popup: the id is looked up, the feed read, and the add button stores the podcast with every episode played */
    @Test
    public void subscribeFromPreview() {
        String base = Catalog.start();
        PodcastSearchResult result = new PodcastSearchResult(1000001, "Byte Sized Tech", "Ada Lovell", null, null, base + "/art/1000001.png", null, null);
        ProgressBar adding = new ProgressBar(context);
        ImageView button = new ImageView(context);
        TextView description = new TextView(context);
        FrameLayout main = new FrameLayout(context);
        preview(result, main, adding, new ProgressBar(context), button, description);
        // The artwork's colours come last, from a second task that hides the spinners again.
        assertTrue(Harness.await(() -> description.getText().toString().startsWith("Short weekly chats") && coloured(main)));

        button.performClick();
        assertTrue(Harness.await(() -> adding.getVisibility() == View.INVISIBLE && button.getVisibility() == View.VISIBLE));
        Podcast podcast = stored(base + "/feeds/1000001.xml");
        assertEquals("Byte Sized Tech", podcast.getTitle());
        assertEquals("Ada Lovell", podcast.getArtist());
        assertEquals(List.of("Hello, world", "Tabs versus spaces", "Why batteries age"), titles(podcast.getEpisodesUnsorted(), true));
        assertEquals(base + "/audio/1000001-1.wav", podcast.getEpisodesUnsorted().get(0).getUrl());
    }

    /** Full artwork that fails to load: the medium artwork's colours are applied. */
    @Test
    public void previewColoursFromTheMediumArtwork() {
        String base = Catalog.start();
        PodcastSearchResult result = new PodcastSearchResult(1000001, "Byte Sized Tech", "Ada Lovell", base + "/feeds/1000001.xml",
                null, base + "/art/1000001.png", base + "/art/none.png", "about");
        FrameLayout main = new FrameLayout(context);
        preview(result, main, new ProgressBar(context), new ProgressBar(context), new ImageView(context), new TextView(context));
        assertTrue(Harness.await(() -> coloured(main)));
    }

    /** A feed whose title cannot be read opens in the preview with no description. */
    @Test
    public void previewOfAFeedWithoutTitle() throws Exception {
        PodcastSearchResult result = new PodcastSearchResult(1, "Odd", "A", feed("<rss version=\"2.0\"><channel><description>d</description></channel></rss>"),
                null, null, null, null);
        ProgressBar loading = new ProgressBar(context);
        TextView description = new TextView(context);
        description.setText("-");
        preview(result, new FrameLayout(context), new ProgressBar(context), loading, new ImageView(context), description);
        assertTrue(Harness.await(() -> loading.getVisibility() == View.GONE));
        assertEquals("", description.getText().toString());
    }

    private static String load(Podcast podcast) {
        AtomicReference<String> outcome = new AtomicReference<>();
        podcast.newLoadEpisodes(new Podcast.EpisodesLoadedListener() {
            public void onEpisodesLoaded() { outcome.set("loaded"); }
            public void onEpisodeLoadFailed(String fail) { outcome.set("failed " + fail); }
        }, false);
        assertTrue(Harness.await(() -> outcome.get() != null));
        return outcome.get();
    }

    /** An imported podcast (title and feed only) is filled from its feed; a second refresh adds nothing twice and keeps what was played. */
    @Test
    public void refreshFromFeed() {
        String base = Catalog.start();
        Podcast imported = new Podcast("Night", base + "/feeds/1000004.xml");
        new StorageUtil(context).updatePodcast(imported);
        assertEquals("loaded", load(imported));
        Podcast podcast = stored(imported.getPodcastFeed());
        assertEquals("Night Sky Notes", podcast.getTitle());
        assertEquals("Vera Stern", podcast.getArtist());
        assertEquals(base + "/art/1000004.png", podcast.getFullImage());
        List<Episode> episodes = podcast.getEpisodesUnsorted();
        assertEquals(3, titles(episodes, false).size());

        episodes.get(0).initPlayed(true);
        new StorageUtil(context).updateEpisode(episodes.get(0));
        assertEquals("loaded", load(stored(imported.getPodcastFeed())));
        episodes = stored(imported.getPodcastFeed()).getEpisodesUnsorted();
        assertEquals(3, episodes.size());
        assertEquals(List.of(episodes.get(0).getTitle()), titles(episodes, true));
    }

    /** A missing feed: loadEpisodes shows the error and gives the add button back; a feed that is no RSS or has no channel reaches onEpisodeLoadFailed; items without audio or a known date are left out. */
    @Test
    public void badFeeds() throws Exception {
        String base = Catalog.start();
        ProgressBar adding = new ProgressBar(context);
        ImageView button = new ImageView(context);
        button.setVisibility(View.INVISIBLE);
        new Podcast(1, "", "", "", "", "", "", base + "/feeds/none.xml", new ArrayList<>(), 0, 0, false).loadEpisodes(context, true, button, adding);
        assertTrue(Harness.await(() -> adding.getVisibility() == View.INVISIBLE && button.getVisibility() == View.VISIBLE));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Couldn't read feed"));

        assertTrue(load(new Podcast("", feed("not a feed"))).startsWith("failed Couldn't read feed"));
        assertTrue(load(new Podcast("", feed("<rss version=\"2.0\"><nochannel/></rss>"))).startsWith("failed Feed has no channel"));

        String item = "<item><title>%s</title>%s<pubDate>%s</pubDate></item>";
        String audio = "<enclosure url=\"" + base + "/audio/1000004-1.wav\" length=\"1\" type=\"audio/wav\"/>";
        Podcast podcast = new Podcast("", feed("<rss version=\"2.0\"><channel><title>Odd</title><description>d</description>"
                + "<image><url>" + base + "/art/1000004.png</url></image>"
                + String.format(item, "no weekday", audio, "03 Mar 2025 08:00:00 +0000")
                + String.format(item, "no seconds", audio.replace("-1", "-2"), "Mon, 03 Mar 2025 09:00 GMT")
                + String.format(item, "no audio", "", "Mon, 03 Mar 2025 08:00:00 +0000")
                + String.format(item, "bad date", audio.replace("-1", "-3"), "yesterday")
                + "</channel></rss>"));
        assertEquals("loaded", load(podcast));
        List<Episode> episodes = stored(podcast.getPodcastFeed()).getEpisodesUnsorted();
        assertEquals(List.of("no weekday", "no seconds"), titles(episodes, false));
        assertEquals(1740988800000L, episodes.get(0).getDateLong());

        // A feed with no image is read with an empty image.
        podcast = new Podcast("", feed("<rss version=\"2.0\"><channel><title>Bare</title><description>d</description>"
                + String.format(item, "only", audio, "Mon, 03 Mar 2025 08:00:00 +0000") + "</channel></rss>"));
        assertEquals("loaded", load(podcast));
        assertEquals("", stored(podcast.getPodcastFeed()).getFullImage());
    }

    private String feed(String xml) throws Exception {
        File file = File.createTempFile("feed", ".xml", context.getCacheDir());
        Files.writeString(file.toPath(), xml);
        return file.toURI().toString();
    }
}
