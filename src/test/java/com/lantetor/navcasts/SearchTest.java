/*
 * Robolectric tests of searching from the main screen. They cover the autocomplete over subscribed
 * podcasts and episodes, catalog search on the keyboard's Done (empty and unmatched queries
 * included), and the podcast screen reached from an autocomplete entry, with a working or failing
 * feed. The helpers chain together: subscribe fills storage, type and search drive the field
 * inside the bottom sheet, and row and top find what those actions produced. Screens opened over
 * the main screen stack in R.id.container, and top reads the most recent one.
 */
package com.lantetor.navcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcasts.adapter.DiscoverAdapter;
import com.lantetor.navcasts.fragment.EpisodeFragment;
import com.lantetor.navcasts.fragment.PodcastFragment;
import com.lantetor.navcasts.layout.LockableBottomSheetBehavior;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private String base;

    @Before
    public void setUp() {
        base = Harness.start();
    }

    /** Stores a podcast and its feed's episodes the way a feed refresh does. */
    static void subscribe(String feedUrl) {
        // A one-element array lets the anonymous listener set the flag from inside its callback.
        boolean[] done = {false};
        // The title starts empty; later assertions find the podcast under its feed's title once
        // the episodes load.
        new Podcast("", feedUrl).newLoadEpisodes(new Podcast.EpisodesLoadedListener() {
            public void onEpisodesLoaded() { done[0] = true; }
            // A failure leaves done false, so the await below times out and the assertion fails.
            public void onEpisodeLoadFailed(String fail) { }
        }, false);
        assertTrue(Harness.await(() -> done[0]));
    }

    /** Taps the search icon and types the text; returns the drop-down list once it offers entries. */
    static ListView type(MainActivity activity, String text) {
        MainScreenTest.tap(activity.findViewById(R.id.search_icon), 1, 1);
        AutoCompleteTextView field = activity.findViewById(R.id.now_playing_autocomplete);
        field.setText(text);
        // Entries are maps whose "txt" value is lowercased before matching, so callers pass
        // lowercase text. The wait also clears entries left over from earlier typing: after
        // "byte", typing "tabs" waits until no entry lacks "tabs".
        assertTrue(Harness.await(() -> {
            for (int i = 0; i < field.getAdapter().getCount(); i++) {
                if (!((Map) field.getAdapter().getItem(i)).get("txt").toString().toLowerCase().contains(text)) return false;
            }
            return true;
        }));
        // Robolectric reports the window as GONE to AutoCompleteTextView, so it does not open the
        // drop-down itself once the filter is done, as a device does.
        field.showDropDown();
        // Gives the popup a turn to lay out its rows before the list is read.
        Harness.await(() -> true);
        return ShadowListPopupWindow.getLatestListPopupWindow().getListView();
    }

    /** The view under parent whose visible texts hold text. */
    static View row(ViewGroup parent, String text) {
        // Only direct children are searched, and the first match wins. A miss throws with every
        // text under parent, so the failure message shows what was there.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (Harness.texts(parent.getChildAt(i)).contains(text)) return parent.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + Harness.texts(parent));
    }

    /** The newest screen slid over the main screen, or null. */
    static Fragment top(MainActivity activity) {
        // findFragmentById returns the fragment most recently added to the container, which is the
        // newest screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Types the query and presses the keyboard's Done; the sheet opens for it and closes again. */
    static void search(MainActivity activity, String query) {
        AutoCompleteTextView field = activity.findViewById(R.id.now_playing_autocomplete);
        View peek = activity.findViewById(R.id.now_playing_peek_text);
        LockableBottomSheetBehavior<View> sheet = LockableBottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        MainScreenTest.tap(activity.findViewById(R.id.search_icon), 1, 1);
        // Tapping the icon expands the sheet and hides the peek text; the query field is only used
        // once that has happened.
        assertTrue(Harness.await(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED && peek.getVisibility() == View.GONE));
        field.setText(query);
        // Sending IME_ACTION_DONE runs the field's editor action as the keyboard would. The field
        // is cleared at once, which the next assertion checks.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", field.getText().toString());
        assertTrue(Harness.await(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED && peek.getVisibility() == View.VISIBLE));
    }

    @Test
    public void autocompleteOffersSubscribedPodcastsAndEpisodes() {
        subscribe(base + "/feeds/1000001.xml");
        MainActivity activity = MainScreenTest.launch();
        // "byte" matches only the podcast title, so a single entry is offered.
        assertEquals(List.of("Byte Sized Tech"), Harness.texts(type(activity, "byte")));
        ListView list = type(activity, "tabs");
        assertEquals(List.of("Tabs versus spaces"), Harness.texts(list));

        list.getChildAt(0).performClick();
        assertTrue(Harness.await(() -> top(activity) instanceof EpisodeFragment && Harness.texts(top(activity).requireView()).contains("Tabs versus spaces")));
        // Choosing an entry opens its episode screen and empties the search field.
        assertEquals("", ((AutoCompleteTextView) activity.findViewById(R.id.now_playing_autocomplete)).getText().toString());
    }

    @Test
    public void doneShowsCatalogResultsAndATapPreviewsOne() {
        MainActivity activity = MainScreenTest.launch();
        RecyclerView results = activity.findViewById(R.id.podcast_recycler);
        search(activity, "tech");
        assertTrue(results.getAdapter() instanceof DiscoverAdapter);
        // Each result row shows two texts, the title and then a second line, so 2 items must yield
        // 4 texts before the order is checked.
        assertTrue(Harness.await(() -> results.getAdapter().getItemCount() == 2 && Harness.texts(results).size() == 4));
        assertEquals(List.of("Byte Sized Tech", "Ada Lovell", "Tech Tonight", "Lin Park"), Harness.texts(results));

        row(results, "Tech Tonight").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog shows at once, but its preview content only becomes visible after it has
        // loaded.
        assertTrue(Harness.await(() -> dialog.findViewById(R.id.preview_content).getVisibility() == View.VISIBLE));
        List<String> texts = Harness.texts(dialog.findViewById(R.id.preview_content));
        assertEquals("Tech Tonight", texts.get(0));
        assertEquals("Lin Park", texts.get(1));
        // The text is passed as the failure message so a mismatch shows what was there.
        assertTrue(texts.get(2), texts.get(2).startsWith("The day in technology news"));
    }

    @Test
    public void emptyAndUnmatchedQueriesShowNoResults() {
        MainActivity activity = MainScreenTest.launch();
        RecyclerView results = activity.findViewById(R.id.podcast_recycler);
        // The AsyncTask pool is cast to ThreadPoolExecutor to read its active and completed task
        // counts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waiting for the discover rows and an idle pool keeps startup tasks from raising the
        // completed count after the baseline is taken.
        assertTrue(Harness.await(() -> Harness.texts(results).contains("The Laugh Track") && pool.getActiveCount() == 0));
        for (String query : new String[]{"", "no such show"}) {
            long before = pool.getCompletedTaskCount();
            search(activity, query);
            // The search task has run once the pool has finished one more task.
            assertTrue(Harness.await(() -> pool.getCompletedTaskCount() > before));
            // The completed task can still have results posted to the UI thread; this lets them
            // run before the count is read.
            Harness.await(() -> true);
            assertEquals(0, results.getAdapter().getItemCount());
        }
        // A matching query afterwards shows that empty results did not disable search.
        search(activity, "night sky");
        assertTrue(Harness.await(() -> Harness.texts(results).contains("Night Sky Notes")));
    }

    @Test
    public void podcastScreenShowsEpisodesFromItsFeedAndOpensOne() {
        // Stored without episodes, as an import stores it: the screen reads them from the feed.
        new StorageUtil(RuntimeEnvironment.getApplication()).addPodcast(new Podcast("Night Sky Notes", base + "/feeds/1000004.xml"));
        MainActivity activity = MainScreenTest.launch();
        // "night" matches the podcast stored just above, so its entry is first in the list.
        type(activity, "night").getChildAt(0).performClick();
        assertTrue(Harness.await(() -> top(activity) instanceof PodcastFragment));
        View screen = top(activity).requireView();
        RecyclerView episodes = screen.findViewById(R.id.episode_recycler);
        // The unplayed count and the rows both come from the feed, so both are awaited.
        assertTrue(Harness.await(() -> Harness.texts(screen).contains("3 unplayed") && episodes.getChildCount() == 3));
        assertEquals("Night Sky Notes", Harness.texts(screen).get(0));
        assertTrue(Harness.texts(episodes).containsAll(List.of("Planets at dusk", "The Moon up close", "Light pollution")));

        // Its play button plays the episode; a tap on the row opens the episode screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row(episodes, "The Moon up close").findViewById(R.id.play_button).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.lantetor.navcasts.start_episode", play.getAction());
        // The play intent carries the chosen episode under this extra key.
        assertEquals("The Moon up close", ((Episode) play.getParcelableExtra("com.lantetor.navcasts.episode")).getTitle());
        row(episodes, "The Moon up close").performClick();
        assertTrue(Harness.await(() -> top(activity) instanceof EpisodeFragment));

        // Back closes the newest screen first.
        activity.onBackPressed();
        assertTrue(Harness.await(() -> top(activity) instanceof PodcastFragment));
        activity.onBackPressed();
        assertTrue(Harness.await(() -> top(activity) == null));
    }

    @Test
    public void podcastWhoseFeedFailsKeepsItsScreenAndSaysSo() {
        // The stored address is for a feed the harness does not serve, so loading it fails.
        new StorageUtil(RuntimeEnvironment.getApplication()).addPodcast(new Podcast("Gone Show", base + "/feeds/none.xml"));
        MainActivity activity = MainScreenTest.launch();
        type(activity, "gone").getChildAt(0).performClick();
        assertTrue(Harness.await(() -> top(activity) instanceof PodcastFragment && ShadowToast.getTextOfLatestToast() != null));
        View screen = top(activity).requireView();
        // The failure toast names the feed address that failed.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("/feeds/none.xml"));
        // The screen stays open showing only the stored title and an unplayed count of 0.
        assertTrue(Harness.await(() -> Harness.texts(screen).equals(List.of("Gone Show", "0 unplayed"))));
    }
}
