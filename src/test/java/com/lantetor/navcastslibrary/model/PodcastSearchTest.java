/*
 * Checks DiscoverGroup searches end to end, and the static JSON parser of search results directly.
 * search wraps a query in a DiscoverGroup, starts the search with a listener that only sets a
 * flag, waits for that flag, then flattens the group's results to "id title / artist" strings.
 * jsonRules feeds the parser both answer shapes: the lookup shape with the flag false and the
 * chart feed shape with the flag true.
 */
package com.lantetor.navcastslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetor.harness.Catalog;
import com.lantetor.harness.Harness;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DiscoverGroup's searches against the iTunes stand-in, and PodcastSearchResult's parsing of the answers. */
@RunWith(RobolectricTestRunner.class)
public class PodcastSearchTest {
    private static List<String> search(String searchUrl) {
        DiscoverGroup group = new DiscoverGroup("g", "g", searchUrl);
        AtomicBoolean done = new AtomicBoolean();
        // The listener only records completion, so the results must already be in the group when
        // onLoaded is called.
        group.startSearch(new DiscoverGroup.OnResultsLoaded() {
            @Override
            public void onLoaded(DiscoverGroup discoverGroup) {
                done.set(true);
            }
        });
        assertTrue(Harness.await(done::get));
        List<String> out = new ArrayList<>();
        // A search with no hits must still leave an iterable result list here, because "zzzz" is
        // expected to give an empty list rather than fail.
        for (PodcastSearchResult r : group.getSearchResults()) out.add(r.getId() + " " + r.getTitle() + " / " + r.getArtist());
        return out;
    }

    /** A term as the search screen sends it, a chart row of arrays.xml, and a search that finds nothing. */
    @Test
    public void discoverSearches() throws Exception {
        Catalog.start();
        // The term is URL-encoded as the search screen sends it, while the chart address is passed
        // whole, so the same constructor argument carries both kinds of query.
        assertEquals(List.of("1000004 Night Sky Notes / Vera Stern"), search(URLEncoder.encode("night sky", "UTF-8")));
        assertEquals(List.of("1000003 The Laugh Track / Milo Grant"),
                search("https://rss.itunes.apple.com/api/v1/!/podcasts/top-podcasts/comedy/10/explicit.json"));
        assertEquals(List.of(), search("zzzz"));
    }

    /** Entries missing a field are skipped; no hits or a body that is no JSON give null. */
    @Test
    public void jsonRules() {
        // A complete lookup entry: id, name, artist, feed and all three artwork sizes.
        String hit = "{\"collectionId\":7,\"collectionName\":\"T\",\"artistName\":\"A\",\"feedUrl\":\"http://f\","
                + "\"artworkUrl60\":\"s\",\"artworkUrl100\":\"m\",\"artworkUrl600\":\"l\"}";
        // The first entry has no feed or artwork fields, so only the complete entry survives.
        ArrayList<PodcastSearchResult> results = PodcastSearchResult.getPodcastsFromJson(
                "{\"resultCount\":2,\"results\":[{\"collectionId\":8,\"collectionName\":\"no feed\"}," + hit + "]}", false);
        assertEquals(1, results.size());
        assertEquals("T", results.get(0).getTitle());
        // Neither no hits nor a body that is not JSON gives an empty list or an exception; both
        // give null, which callers must check for.
        assertNull(PodcastSearchResult.getPodcastsFromJson("{\"resultCount\":0,\"results\":[]}", false));
        assertNull(PodcastSearchResult.getPodcastsFromJson("<html>", false));

        // With the flag true, entries sit under feed.results, carry the id as a string and use
        // name in place of collectionName. The second entry lacks artworkUrl100 and is dropped.
        results = PodcastSearchResult.getPodcastsFromJson("{\"feed\":{\"results\":[{\"id\":\"9\",\"name\":\"C\",\"artistName\":\"B\","
                + "\"artworkUrl100\":\"m\"},{\"id\":\"10\",\"name\":\"no art\",\"artistName\":\"B\"}]}}", true);
        assertEquals(1, results.size());
        // The string id "9" comes back as the int 9.
        assertEquals(9, results.get(0).getId());
        assertNull(PodcastSearchResult.getPodcastsFromJson("{\"results\":[]}", true));
    }
}
