/*
 * Robolectric tests of the main screen's episode lists. Each test subscribes to a feed served by
 * the harness and writes into storage the state that a finished download or the player would
 * leave. It then starts MainActivity through EpisodeScreenTest.start and checks three things: the
 * rows, the play intent sent to the service, and the episode screen a row opens. Every edit must
 * go through updateEpisode before the activity starts, because the helpers and the screen both
 * read the episodes back from storage.
 */
package com.lantetor.navcasts;

import static com.lantetor.navcasts.EpisodeScreenTest.app;
import static com.lantetor.navcasts.EpisodeScreenTest.row;
import static com.lantetor.navcasts.EpisodeScreenTest.started;
import static com.lantetor.navcasts.EpisodeScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lantetor.harness.Harness;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode lists of the main screen: downloads, in progress and new releases. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /** The subscribed episodes, stored. */
    private static List<Episode> episodes() {
        // A new StorageUtil loads the stored podcasts and takes the first. Each test here
        // subscribes one feed, so index 0 is that feed, and every call sees writes made since the
        // last one.
        return new StorageUtil(app()).load().get(0).getEpisodesUnsorted();
    }

    /**
     * Exact title match over the stored episodes. It returns null when no title matches, so
     * callers only pass titles that the assertions show are in the feed.
     */
    private static Episode episode(String title) {
        for (Episode episode : episodes()) {
            if (episode.getTitle().equals(title)) return episode;
        }
        return null;
    }

    /**
     * The visible texts under the view with this id, in the order Harness.texts collects them.
     */
    private static List<String> texts(MainActivity activity, int id) {
        return Harness.texts(activity.findViewById(id));
    }

    @Test
    public void downloadsListPlaysOpensAndDeletesAll() throws Exception {
        // The subscription must come first so that the episodes edited below already exist in
        // storage.
        EpisodeScreenTest.subscribe(Harness.start() + "/feeds/1000001.xml");
        // Stored as DownloadService stores a finished download.
        for (String title : List.of("Why batteries age", "Tabs versus spaces")) {
            Episode episode = episode(title);
            // The file is named after the episode id with a .wav suffix in the app files
            // directory. The 100 bytes only make a real file exist, so that deleting all downloads
            // has something to remove.
            File file = new File(app().getFilesDir(), episode.getId() + ".wav");
            Files.write(file.toPath(), new byte[100]);
            episode.setUri(file.getPath());
            episode.setDownloadStatus(4);
            new StorageUtil(app()).updateEpisode(episode);
        }
        // Only the two edited episodes count as downloads, so the third title, which got no file,
        // must be absent from this list.
        MainActivity activity = EpisodeScreenTest.start(true, false, false);
        View downloaded = row(activity, R.id.downloads_recycler, "Why batteries age");
        assertTrue(texts(activity, R.id.downloads_recycler).containsAll(List.of("Delete all downloads", "Tabs versus spaces")));
        assertFalse(texts(activity, R.id.downloads_recycler).contains("Hello, world"));

        // Clearing first makes started() return the intent sent by this press rather than any
        // service started during launch.
        shadowOf(app()).clearStartedServices();
        press(downloaded.findViewById(R.id.play_button), 0);
        Intent play = started();
        assertEquals("com.lantetor.navcasts.start_episode", play.getAction());
        Episode playing = play.getParcelableExtra(EpisodeScreenTest.EXTRA);
        // The parceled episode carries the local file path, not the feed address, so playback uses
        // the download.
        assertEquals(new File(app().getFilesDir(), playing.getId() + ".wav").getPath(), playing.getUri());

        View screen = EpisodeScreenTest.openEpisode(activity, R.id.downloads_recycler, "Why batteries age");
        // A downloaded episode's screen offers deletion through the download button's content
        // description.
        assertEquals(activity.getString(R.string.delete_download), screen.findViewById(R.id.download_button).getContentDescription());
        activity.onBackPressed();

        RecyclerView list = activity.findViewById(R.id.downloads_recycler);
        row(activity, R.id.downloads_recycler, "Delete all downloads").performClick();
        // The files go in the background; the shown list shrinks only on the UI thread.
        for (int i = 0; i < 1500 && episodes().stream().anyMatch(episode -> episode.getDownloadStatus() != 0); i++) Thread.sleep(20);
        Thread.sleep(300);
        assertEquals(3, list.getAdapter().getItemCount());
        // The adapter count is read directly, but the shown rows only change after a redraw, so
        // the texts are awaited rather than read once.
        assertTrue("emptied", Harness.await(() -> !texts(activity, R.id.downloads_recycler).contains("Tabs versus spaces")));
        // All stored episodes, not just the two downloaded ones, must end with status 0 and an
        // empty uri, and no .wav file may remain.
        for (Episode episode : episodes()) {
            assertEquals(0, episode.getDownloadStatus());
            assertEquals("", episode.getUri());
        }
        assertEquals(0, app().getFilesDir().listFiles(file -> file.getName().endsWith(".wav")).length);
    }

    @Test
    public void inProgressAndNewReleasesLists() throws Exception {
        EpisodeScreenTest.subscribe(Harness.start() + "/feeds/1000001.xml");
        // Stored as the player stores where an episode stopped and which one ended.
        Episode paused = episode("Tabs versus spaces");
        // A nonzero position is what puts this episode in the in-progress list; the same position
        // is expected back in the play intent.
        paused.setCurrentPosition(5000);
        new StorageUtil(app()).updateEpisode(paused);
        episode("Hello, world").setPlayed(app(), true);
        MainActivity activity = EpisodeScreenTest.start(false, true, true);
        // With the first start flag false, the downloads section is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.downloads_layout).getVisibility());

        View resume = row(activity, R.id.in_progress_recycler, "Tabs versus spaces");
        // The in-progress row shows exactly two texts, the title and then the episode's pretty
        // date.
        assertEquals(List.of("Tabs versus spaces", paused.getPrettyDate()), texts(activity, R.id.in_progress_recycler));
        row(activity, R.id.new_releases_recycler, "Why batteries age");
        // New releases keeps the paused episode but drops the one marked played.
        assertTrue(texts(activity, R.id.new_releases_recycler).contains("Tabs versus spaces"));
        assertFalse(texts(activity, R.id.new_releases_recycler).contains("Hello, world"));

        shadowOf(app()).clearStartedServices();
        press(resume.findViewById(R.id.play_button), 0);
        Episode playing = started().getParcelableExtra(EpisodeScreenTest.EXTRA);
        // Playing from the in-progress list hands the stored position to the service, so playback
        // resumes at 5000.
        assertEquals(5000, playing.getCurrentPosition());
        EpisodeScreenTest.openEpisode(activity, R.id.in_progress_recycler, "Tabs versus spaces");
    }
}
