/*
 * Robolectric tests of the main screen as the launcher opens it. The helpers launch a focused
 * MainActivity, search its view tree for a text or for visible ShowcaseView hints, and send a
 * down-up tap. The first test steps through the first-run hints and checks that the list sections
 * follow SettingsUtil. The second checks that the watch button starts BackgroundSyncService, and
 * that importing an OPML file through the more menu runs SyncService until the podcast shows in
 * the library. Settings changed on the shared SettingsUtil.INSTANCE are put back in a finally
 * block so other tests start from the defaults.
 */
package com.lantetor.navcasts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.services.BackgroundSyncService;
import com.lantetor.navcastslibrary.services.SyncService;
import com.lantetor.navcastslibrary.utils.SettingsUtil;

import java.io.File;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The harness base URL, set before each test and used to build feed addresses.
     */
    private String base;

    @Before
    public void setUp() {
        base = Harness.start();
    }

    /** Launches the main screen as the launcher does, with its window focused. */
    static MainActivity launch() {
        // setup() drives the activity through create, start and resume. The focus change is
        // delivered afterwards, as a device does once the window is shown.
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    static boolean shows(Activity activity, String text) {
        // List.contains makes this an exact match against whole texts, not a substring search.
        return Harness.texts(activity.getWindow().getDecorView()).contains(text);
    }

    /** The first-run hints on the screen, oldest first. */
    static List<ShowcaseView> hints(View view) {
        List<ShowcaseView> out = new ArrayList<>();
        // Hidden hints are skipped. Parents are added before their children in tree order, so
        // later-added views come last, and the test treats the last entry as the newest hint.
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE) out.add((ShowcaseView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(hints(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** A tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        // Down and up at the same point with zero times and meta state count as a single tap at
        // (x, y).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void startShowsListsRowsAndFirstRunHintsOnce() {
        MainActivity activity = launch();
        View root = activity.getWindow().getDecorView();
        // The search bar, the discover rows and the lists the default settings ask for: downloads only.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.in_progress_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.new_releases_layout).getVisibility());
        // The search bar and discover rows fill in asynchronously, so the check waits for them.
        assertTrue(Harness.await(() -> shows(activity, "Search podcasts and episodes") && shows(activity, "Top comedy")));

        // Sync hint first; a tap outside it brings the search hint, then the more hint.
        List<ShowcaseView> seen = new ArrayList<>(hints(root));
        assertEquals(1, seen.size());
        for (int i = 0; i < 2; i++) {
            ShowcaseView hint = seen.get(seen.size() - 1);
            // The tap lands one pixel in from the top-right corner of the current hint.
            tap(hint, hint.getWidth() - 1, 1);
            // The wait ends only when the last visible hint is a different view from the one just
            // tapped. After both rounds, seen holds three hints.
            assertTrue(Harness.await(() -> !hints(root).isEmpty() && hints(root).get(hints(root).size() - 1) != hint));
            seen.add(hints(root).get(hints(root).size() - 1));
        }

        // A later start shows no hints, and the lists the settings now ask for.
        SettingsUtil.INSTANCE.setShowDownloads(false);
        SettingsUtil.INSTANCE.setShowInProgress(true);
        SettingsUtil.INSTANCE.setShowNewReleases(true);
        try {
            MainActivity again = launch();
            Harness.await(() -> true); // lets posted work run
            // The hints were already gone through on the first launch, so none reappear.
            assertTrue(hints(again.getWindow().getDecorView()).isEmpty());
            assertEquals(View.GONE, again.findViewById(R.id.downloads_layout).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.in_progress_layout).getVisibility());
            assertEquals(View.VISIBLE, again.findViewById(R.id.new_releases_layout).getVisibility());
        } finally {
            // Restores the defaults the first assertions relied on: downloads shown, the other two
            // lists hidden.
            SettingsUtil.INSTANCE.setShowDownloads(true);
            SettingsUtil.INSTANCE.setShowInProgress(false);
            SettingsUtil.INSTANCE.setShowNewReleases(false);
        }
    }

    @Test
    public void watchButtonSyncsAndMoreButtonImportsOpml() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = launch();
        // Clearing first makes the next started service the one the watch button sends.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.watch_button).performClick();
        assertEquals(BackgroundSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.search_more_button).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        assertEquals("Import podcasts", menu.getMenu().getItem(0).getTitle().toString());
        // The shadow's listener is called directly with the first item, as a tap on it would be.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        // The import asks for a document through a GET_CONTENT picker started for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // The user picks an OPML document; the sync service imports it and the screen reloads.
        File opml = File.createTempFile("subscriptions", ".opml");
        opml.deleteOnExit();
        // A minimal OPML file with one outline, pointing at a feed on the harness server.
        Files.writeString(opml.toPath(), "<opml version=\"1.0\"><body><outline text=\"Night Sky Notes\" xmlUrl=\""
                + base + "/feeds/1000004.xml\"/></body></opml>");
        // Delivers the picked file's URI as the picker's result, which makes the activity start
        // the import service.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(opml)));
        Intent importIntent = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.Companion.getACTION_IMPORT(), importIntent.getAction());
        // Held as the system holds it: the service's feed task keeps only a weak reference.
        SyncService sync = Robolectric.buildService(SyncService.class, importIntent).create().startCommand(0, 1).get();
        assertTrue(Harness.await(() -> {
            for (Podcast podcast : activity.getPodcastLibrary().getPodcasts()) {
                if (podcast.getTitle().equals("Night Sky Notes")) return true;
            }
            return false;
        }));
        // reachabilityFence keeps sync strongly reachable up to this point, so it cannot be
        // collected while the await above polls.
        Reference.reachabilityFence(sync);
    }
}
