package com.lantetor.navcastslibrary.model;

import android.content.Context;
import android.content.Intent;

import com.lantetor.navcastslibrary.services.MediaPlayerService;

import java.util.ArrayList;

import net.vrallev.android.cat.Cat;

/**
 * In memory model that contains all of the metadata for all of the podcasts and episodes
 */
public class PodcastLibrary {

    /**
     * Both lists are static, so every PodcastLibrary instance shares them, and either setter
     * replaces them for all instances.
     */
    private static ArrayList<Podcast> podcasts = new ArrayList<>();
    private static ArrayList<Episode> playlist = new ArrayList<>();


    /**
     * Add a podcast to this podcast library
     * @param podcast The podcast to add.
     */
    public void addPodcast(Podcast podcast) {
        podcasts.add(0, podcast);
    }

    /**
     * Move a podcast to the top of the library
     *
     * @param podcast The podcast to move
     */
    public void moveToTop(Podcast podcast) {
        // If the podcast was not in the library, this simply inserts it at the top.
        podcasts.remove(podcast);
        podcasts.add(0, podcast);
    }

    public void removePodcast(Podcast podcast) {

        podcasts.remove(podcast);
    }

    /**
     * Get all of the podcasts in this podcast library
     *
     * @return All podcasts.
     */
    public ArrayList<Podcast> getPodcasts() {
        return podcasts;
    }

    public void setPodcasts(ArrayList<Podcast> podcasts) {
        PodcastLibrary.podcasts = podcasts;
    }

    /**
     * Add an episode to the playlist
     *
     * @param context The context used to reach the player service
     * @param episode The episode to add into the playlist.
     */
    public void addToPlaylist(Context context, Episode episode) {
        // An episode already in the playlist, by equals, is ignored and no update is sent.
        if(!playlist.contains(episode)) {
            if(!playlist.isEmpty()) {
                Cat.e("playlist before " + playlist.get(0).getTitle());
            }
            playlist.add(episode);
            sendPlaylistUpdate(context);
            Cat.e("playlist after " + playlist.get(0).getTitle());
        }
    }

    public void removeFromPlaylist(Context context, Episode episode) {
        if(playlist.contains(episode)) {
            playlist.remove(episode);
            sendPlaylistUpdate(context);
        }
    }

    public void removeFirstFromPlaylist(Context context) {
        // An empty playlist is a no-op and sends no update.
        if(playlist.size() > 0) {
            playlist.remove(0);
            sendPlaylistUpdate(context);
        }
    }

    public void setPlaylist(ArrayList<Episode> playlist) {
        PodcastLibrary.playlist = playlist;
    }

    private void sendPlaylistUpdate(Context context) {
        Intent mpServiceIntent = new Intent(context, MediaPlayerService.class);
        mpServiceIntent.setAction("com.lantetor.navcasts.add_episode");
        // The whole playlist is sent on every change, so the service receives the full current
        // list rather than just the added or removed episode.
        mpServiceIntent.putExtra("com.lantetor.navcasts.episodes", playlist);
        context.startService(mpServiceIntent);
    }

    /**
     * Get all of the episodes in the playlist.
     *
     * @return All episodes in the playlist.
     */
    public ArrayList<Episode> getPlaylist() {
        return playlist;
    }

    public void updateEpisode(Context context, Episode updatedEpisode) {
        // If no matching episode is found, the update is dropped. Otherwise only download status,
        // URI and played state are copied.
        Episode episode = Episode.GetMatchingEpisodeFromLibrary(updatedEpisode, this);
        if(episode != null) {
            episode.setDownloadStatus(updatedEpisode.getDownloadStatus());
            episode.setUri(updatedEpisode.getUri());
            episode.setPlayed(context, updatedEpisode.getPlayed());
        }
    }
}
