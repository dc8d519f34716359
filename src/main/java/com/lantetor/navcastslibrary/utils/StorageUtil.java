/*
 * Stores and restores podcasts and their episodes through the database returned by
 * App.getDatabase(), and keeps the user's podcast order as a JSON list of ids in the default
 * shared preferences. Methods that save, add or delete choose insert or update for each episode by
 * whether its id is -1, then call UpdateHelper.UpdatePodcasts to broadcast the change. Read
 * methods turn cursor rows into Episode and Podcast objects, filling each episode's podcast name,
 * small image and colors from the matching podcast row. load() rebuilds the whole library,
 * deleting duplicate and invalid-dated episodes from the database as it goes, then reapplies the
 * saved order.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

public class StorageUtil
{
    private final Context context;
    /**
     * Scratch list of podcast ids, cleared and refilled by both save() and movePodcastToTop();
     * only movePodcastToTop() writes it to preferences.
     */
    private ArrayList<Integer> podcastOrder = new ArrayList<>();
    private static final String PODCASTS = "podcasts";
    private static final String PODCAST_ORDER = "podcast_order";

    public StorageUtil(Context context)
    {
        this.context = context;
    }

    /**
     * Stores each podcast, then each of its episodes, in list order while recording the ids in
     * podcastOrder. Every episode triggers its own broadcast through addEpisode, and one final
     * broadcast with no episode follows.
     */
    public void save(ArrayList<Podcast> podcasts)
    {
        //save new podcasts
        podcastOrder.clear();
        for (int i = 0; i < podcasts.size(); i++)
        {
            Podcast p = podcasts.get(i);
            podcastOrder.add(p.getId());
            App.getDatabase().insertPodcast(p);

            for (int j = 0; j < p.getEpisodesUnsorted().size(); j++)
            {
                addEpisode(p, p.getEpisodesUnsorted().get(j));
            }
        }

        UpdateHelper.UpdatePodcasts(context, null);

    }

    /**
     * An id of -1 marks an episode not yet in the database, so it is inserted under the podcast's
     * id; any other id is updated in place. UpdatePodcasts then writes the episode once more
     * through updateEpisode before broadcasting it.
     */
    public void addEpisode(Podcast p, Episode e)
    {
        if (e.getId() != -1)
            App.getDatabase().updateEpisode(e);
        else
            App.getDatabase().insertEpisode(e, p.getId());

        UpdateHelper.UpdatePodcasts(context, e);
    }

    /**
     * Applies the same insert-or-update rule as addEpisode to every episode, but sends only one
     * broadcast, with no episode, after all of them are written.
     */
    public void addPodcast(Podcast podcast)
    {
        App.getDatabase().insertPodcast(podcast);
        for (int j = 0; j < podcast.getEpisodesUnsorted().size(); j++)
        {
            Episode e = podcast.getEpisodesUnsorted().get(j);
            if (e.getId() != -1)
                App.getDatabase().updateEpisode(e);
            else
                App.getDatabase().insertEpisode(podcast.getEpisodesUnsorted().get(j), podcast.getId());
        }

        UpdateHelper.UpdatePodcasts(context, null);
    }

    /**
     * Saves the ids of the given list, in list order, as the JSON order that load() restores. The
     * list itself is not changed, so callers pass it already arranged.
     */
    public void movePodcastToTop(ArrayList<Podcast> podcasts)
    {
        podcastOrder.clear();
        for (int i = 0; i < podcasts.size(); i++)
        {
            Podcast p = podcasts.get(i);
            podcastOrder.add(p.getId());
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(podcastOrder);
        editor.putString(PODCAST_ORDER, json);
        editor.apply();
    }

    /**
     * A null episode is ignored, which lets UpdateHelper pass null through here when it broadcasts
     * without an episode.
     */
    public void updateEpisode(Episode e)
    {
        if (e != null)
        {
            Cat.d("updating episode with id " + e.getId());
            App.getDatabase().updateEpisode(e);
        }
    }

    /**
     * Returns the first row for this id whose podcast row exists, or null when none does, for
     * example for the -1 default used by SettingsUtil.GetLastPlayed.
     */
    public Episode loadEpisode(int episodeid)
    {
        int podcast;

        Episode e = null;
        Cursor episodes = App.getDatabase().getEpisode(episodeid);

        int title;
        int description;
        int url;
        int uri;
        int position;
        int date;
        int played;
        int episodeId;
        int downloadStatus;

        // Column indexes are looked up once, before any row is read, and reused for every row.
        title = episodes.getColumnIndex("title");
        podcast = episodes.getColumnIndex("podcast");
        description = episodes.getColumnIndex("description");
        url = episodes.getColumnIndex("url");
        uri = episodes.getColumnIndex("uri");
        position = episodes.getColumnIndex("position");
        date = episodes.getColumnIndex("date");
        played = episodes.getColumnIndex("played");
        episodeId = episodes.getColumnIndex("_id");
        downloadStatus = episodes.getColumnIndex("download_status");
        // A row whose podcast row is missing falls through to the next row instead of returning.
        while (episodes.moveToNext())
        {
            try
            {
                Cursor p = App.getDatabase().getPodcast(episodes.getInt(podcast));
                if (p.moveToFirst())
                {
                    int pName = p.getColumnIndex("name");
                    int smallImage;
                    int primaryColor;
                    int accentColor;
                    smallImage = p.getColumnIndex("small_image");
                    primaryColor = p.getColumnIndex("primary_color");
                    accentColor = p.getColumnIndex("accent_color");
                    String name;
                    String artwork;
                    int pPrimary;
                    int pAccent;

                    // If the podcast query returns several rows, the values from the last one are
                    // used.
                    do
                    {
                        name = p.getString(pName);
                        artwork = p.getString(smallImage);
                        pPrimary = p.getInt(primaryColor);
                        pAccent = p.getInt(accentColor);
                    } while (p.moveToNext());
                    p.close();
                    e = new Episode(episodes.getString(title), name, artwork, episodes.getString(description), episodes.getString(url), episodes.getString(uri), episodes.getString(date), pPrimary, pAccent);
                    e.setId(episodes.getInt(episodeId));
                    e.initPlayed(episodes.getInt(played) != 0);
                    e.setDownloadStatus(episodes.getInt(downloadStatus));
                    e.setCurrentPosition(episodes.getLong(position));
                    // Both cursors are closed before this early return; the close after the loop
                    // covers only the path where no row matched.
                    episodes.close();
                    return e;
                }
                p.close();
            }catch (OutOfMemoryError err)
            {
                // The error is printed and the loop goes on to the next episode row.
                err.printStackTrace();
            }
        }
        episodes.close();
        return e;
    }

    /**
     * Returns an empty list when the podcast cursor is null, and the podcasts built so far when an
     * IllegalStateException or OutOfMemoryError stops the read.
     */
    public ArrayList<Podcast> load()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = prefs.getString(PODCAST_ORDER, null);

        Cursor podcasts = App.getDatabase().getAllPodcasts();
        if (podcasts == null)
        {
            return new ArrayList<>();
        }

        ArrayList<Podcast> temp = new ArrayList<>();
        try
        {
            // Rows are read from last to first, so before reordering temp holds podcasts in
            // reverse cursor order. An empty cursor skips everything, including the order restore.
            if (podcasts.moveToLast())
            {
                int smallImage;
                int name;
                int primaryColor;
                int accentColor;
                int id;

                smallImage = podcasts.getColumnIndex("small_image");
                name = podcasts.getColumnIndex("name");
                primaryColor = podcasts.getColumnIndex("primary_color");
                accentColor = podcasts.getColumnIndex("accent_color");
                id = podcasts.getColumnIndex("_id");
                do
                {
                    String small_image = podcasts.getString(smallImage);

                    String pName = podcasts.getString(name);

                    int primary = podcasts.getInt(primaryColor);
                    int accent = podcasts.getInt(accentColor);
                    int pId = podcasts.getInt(id);

                    // Each episode takes this podcast's name, small image and colors directly,
                    // with no separate podcast lookup per row as in loadEpisodes.
                    Cursor episodes = App.getDatabase().getEpisodesInPodcast(pId);
                    ArrayList<Episode> episodeArrayList = new ArrayList<>();
                    int title;
                    int description;
                    int url;
                    int uri;
                    int position;
                    int date;
                    int played;
                    int episodeId;
                    int downloadStatus;
                    if (episodes.moveToFirst())
                    {
                        title = episodes.getColumnIndex("title");
                        description = episodes.getColumnIndex("description");
                        url = episodes.getColumnIndex("url");
                        uri = episodes.getColumnIndex("uri");
                        position = episodes.getColumnIndex("position");
                        date = episodes.getColumnIndex("date");
                        played = episodes.getColumnIndex("played");
                        episodeId = episodes.getColumnIndex("_id");
                        downloadStatus = episodes.getColumnIndex("download_status");
                        do
                        {
                            try
                            {
                                Episode e = new Episode(episodes.getString(title), pName, small_image, episodes.getString(description), episodes.getString(url), episodes.getString(uri), episodes.getString(date), primary, accent);
                                e.setId(episodes.getInt(episodeId));
                                e.initPlayed(episodes.getInt(played) != 0);
                                e.setDownloadStatus(episodes.getInt(downloadStatus));
                                e.setCurrentPosition(episodes.getLong(position));
                                // duplicates and episodes with invalid dates are removed from the database
                                if (Episode.IsUnique(episodeArrayList, e) && e.isValidDate())
                                    episodeArrayList.add(e);
                                else
                                    App.getDatabase().deleteEpisode(e.getId());
                            }catch (OutOfMemoryError e)
                            {
                                e.printStackTrace();
                            }
                        } while (episodes.moveToNext());
                    }
                    episodes.close();

                    // The single small image string is passed for all three image arguments of
                    // Podcast.
                    Podcast p = new Podcast(pId, pName, podcasts.getString(podcasts.getColumnIndex("artist")),
                                            podcasts.getString(podcasts.getColumnIndex("description")), small_image,
                                            small_image, small_image,
                                            podcasts.getString(podcasts.getColumnIndex("feed")), episodeArrayList,
                                            primary, accent, podcasts.getInt(podcasts.getColumnIndex("auto_download")) != 0);

                    // A podcast that isUnique rejects against those already gathered is left out
                    // of the result, but unlike a rejected episode it is not deleted from the
                    // database.
                    if (p.isUnique(temp))
                    {
                        temp.add(p);
                    }
                } while (podcasts.moveToPrevious());

                // restore the saved podcast order
                if (json != null)
                {
                    Type type = new TypeToken<ArrayList<Integer>>()
                    {
                    }.getType();
                    ArrayList<Integer> order = gson.fromJson(new StringReader(json), type);
                    // The saved order is applied only when it holds exactly as many ids as
                    // podcasts were loaded; any mismatch in count leaves temp in reverse cursor
                    // order.
                    if (order != null && order.size() == temp.size())
                    {
                        // For each position i, the podcast whose id is order[i] is moved to index
                        // i. Example: temp ids [3,1,2] with order [1,2,3]: i=0 moves 1 to the
                        // front giving [1,3,2], i=1 moves 2 to index 1 giving [1,2,3], and i=2
                        // finds 3 already in place. An id with no matching podcast leaves that
                        // position unchanged.
                        for (int i = 0; i < order.size(); i++)
                        {
                            for (int y = 0; y < temp.size(); y++)
                            {
                                Podcast p = temp.get(y);
                                if (p.getId() == order.get(i))
                                {
                                    temp.remove(p);
                                    temp.add(i, p);
                                    // Ends the search right after temp has been modified, so the
                                    // inner loop never continues over the shifted list.
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        }catch (IllegalStateException | OutOfMemoryError e)
        {
            e.printStackTrace();
        }
        finally
        {
            podcasts.close();
        }

        return temp;
    }

    /**
     * Removes the podcast row by id, then broadcasts UPDATE_PODCASTS without an episode.
     */
    public void DeletePodcast(Podcast podcast)
    {
        App.getDatabase().deletePodcast(podcast.getId());
        UpdateHelper.UpdatePodcasts(context, null);
    }

    /**
     * Rewrites the podcast row only; its episodes and the podcast order are left alone.
     */
    public void updatePodcast(Podcast podcast)
    {
        App.getDatabase().insertPodcast(podcast);
    }

    /**
     * Same as addPodcast(Podcast), but stores the given episodes instead of the podcast's own list.
     */
    public void addPodcast(Podcast podcast, ArrayList<Episode> episodes)
    {
        App.getDatabase().insertPodcast(podcast);
        for (Episode e : episodes)
        {
            if (e.getId() != -1)
                App.getDatabase().updateEpisode(e);
            else
                App.getDatabase().insertEpisode(e, podcast.getId());
        }

        UpdateHelper.UpdatePodcasts(context, null);
    }

    public ArrayList<Episode> loadUnPlayedEpisodesInPodcast(Podcast podcast)
    {
        return loadEpisodes(App.getDatabase().getUnPlayedEpisodesInPodcast(podcast.getId()));
    }

    public ArrayList<Episode> loadPlayedEpisodesInPodcast(Podcast podcast)
    {
        return loadEpisodes(App.getDatabase().getPlayedEpisodesInPodcast(podcast.getId()));
    }

    /**
     * Counts the matching rows without building any Episode objects.
     */
    public int loadUnPlayedCount(Podcast podcast)
    {
        Cursor episodes = App.getDatabase().getUnPlayedEpisodesInPodcast(podcast.getId());
        int count = episodes.getCount();
        episodes.close();
        return count;
    }

    /**
     * Returns null for a null url or when no stored episode with a stored podcast has this url.
     */
    public Episode loadEpisode(String url)
    {
        Cursor episodes = App.getDatabase().getEpisode(url);
        if (episodes == null)
            return null;
        ArrayList<Episode> matches = loadEpisodes(episodes);
        // When several stored episodes share the url, the first one in cursor order is returned.
        return matches.isEmpty() ? null : matches.get(0);
    }

    public ArrayList<Episode> loadDownloadedEpisodes()
    {
        return loadEpisodes(App.getDatabase().getDownloadedEpisodes());
    }

    public ArrayList<Episode> loadEpisodesInProgress()
    {
        return loadEpisodes(App.getDatabase().getEpisodesInProgress());
    }

    public ArrayList<Episode> loadNewReleases()
    {
        return loadEpisodes(App.getDatabase().getNewReleases());
    }

    /**
     * Builds one Episode per row, in cursor order, with its podcast's name, image and colors as
     * loadEpisode(int) does. Rows whose podcast row is missing are skipped. Closes the cursor.
     */
    private ArrayList<Episode> loadEpisodes(Cursor episodes)
    {
        ArrayList<Episode> list = new ArrayList<>();
        while (episodes.moveToNext())
        {
            Cursor p = App.getDatabase().getPodcast(episodes.getInt(episodes.getColumnIndex("podcast")));
            if (p.moveToFirst())
            {
                Episode e = new Episode(episodes.getString(episodes.getColumnIndex("title")), p.getString(p.getColumnIndex("name")),
                                        p.getString(p.getColumnIndex("small_image")), episodes.getString(episodes.getColumnIndex("description")),
                                        episodes.getString(episodes.getColumnIndex("url")), episodes.getString(episodes.getColumnIndex("uri")),
                                        episodes.getString(episodes.getColumnIndex("date")),
                                        p.getInt(p.getColumnIndex("primary_color")), p.getInt(p.getColumnIndex("accent_color")));
                e.setId(episodes.getInt(episodes.getColumnIndex("_id")));
                e.initPlayed(episodes.getInt(episodes.getColumnIndex("played")) != 0);
                e.setDownloadStatus(episodes.getInt(episodes.getColumnIndex("download_status")));
                e.setCurrentPosition(episodes.getLong(episodes.getColumnIndex("position")));
                list.add(e);
            }
            // The podcast cursor is closed for skipped rows as well as for used ones.
            p.close();
        }
        episodes.close();
        return list;
    }
}
