/*
 * Checks the discover rows on the main screen: that the chart rows fill from the catalog, and that
 * a tile's preview dialog subscribes and then unsubscribes. Each test starts the harness, launches
 * the main screen and waits for "The Laugh Track" to show before reading any row. updates() counts
 * library update broadcasts, which lets the subscribe test wait until all three have been sent.
 */
package com.lantetor.navcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    @Before
    public void setUp() {
        // Gives each test a fresh catalog mapping, a bound player and emptied static state.
        Harness.start();
    }

    /** The discover row under this title. */
    static RecyclerView row(MainActivity activity, String title) {
        // Finds the discover group whose texts include the title, then the inner list of tiles
        // inside that group.
        View group = SearchTest.row(activity.findViewById(R.id.podcast_recycler), title);
        return group.findViewById(R.id.recycler_view);
    }

    static List<String> titles(List<Podcast> podcasts) {
        List<String> titles = new ArrayList<>();
        for (Podcast podcast : podcasts) titles.add(podcast.getTitle());
        return titles;
    }

    static int updates() {
        int count = 0;
        // The recorded broadcasts pile up over the test, so callers take a count first and wait
        // for it to grow.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (UpdateHelper.UPDATE_PODCASTS.equals(intent.getAction())) count++;
        }
        return count;
    }

    @Test
    public void rowsFillFromTheCharts() {
        MainActivity activity = MainScreenTest.launch();
        assertTrue(Harness.await(() -> Harness.texts(activity.findViewById(R.id.podcast_recycler)).contains("The Laugh Track")));
        // The item count includes tiles not laid out, while the two rows below are checked by
        // their visible texts.
        assertEquals(4, row(activity, "Top podcasts").getAdapter().getItemCount());
        assertEquals(List.of("Byte Sized Tech", "Tech Tonight"), Harness.texts(row(activity, "Tech talk")));
        assertEquals(List.of("The Laugh Track"), Harness.texts(row(activity, "Top comedy")));
    }

    @Test
    public void tilePreviewSubscribesThenUnsubscribes() {
        MainActivity activity = MainScreenTest.launch();
        StorageUtil storage = new StorageUtil(RuntimeEnvironment.getApplication());
        assertTrue(Harness.await(() -> Harness.texts(activity.findViewById(R.id.podcast_recycler)).contains("The Laugh Track")));

        SearchTest.row(row(activity, "Top comedy"), "The Laugh Track").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Harness.await(() -> dialog.findViewById(R.id.preview_content).getVisibility() == View.VISIBLE));
        assertEquals(List.of("The Laugh Track", "Milo Grant"), Harness.texts(dialog.findViewById(R.id.preview_content)).subList(0, 2));
        // Taken before the tap so only the broadcasts this subscribe causes are counted.
        int before = updates();
        dialog.findViewById(R.id.add_button).performClick();
        // Subscribing ends with three library updates: episodes stored, podcast stored again, its
        // artwork colours stored. An unsubscribe before the last one would be undone by it.
        assertTrue(Harness.await(() -> updates() == before + 3 && titles(activity.getPodcastLibrary().getPodcasts()).equals(List.of("The Laugh Track"))));
        // Read back from storage to check what was persisted, not the screen's copy.
        Podcast stored = storage.load().get(0);
        assertEquals("Milo Grant", stored.getArtist());
        assertEquals(2, stored.getEpisodesUnsorted().size());

        // The same button now unsubscribes.
        dialog.findViewById(R.id.add_button).performClick();
        // The toast is checked at once, while the stored list is emptied later, hence the wait.
        assertEquals("Unsubscribed", ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.await(() -> storage.load().isEmpty()));
    }
}
