/*
 * Lists the downloaded episodes in a RecyclerView, with a "delete all" header row at adapter
 * position 0 and, while a scan is still running, a loading row after the last episode. The
 * constructor starts FindDownloads, which walks the podcast library on a worker thread and
 * publishes each episode with download status 4 and a URI. Its UI-thread callbacks append the
 * episode to the inherited episodes list. When the scan finishes, it clears loading and drops the
 * loading row. Every adapter position is the list index plus one. The header's click runs
 * DeleteAllTask, which deletes from a copy of the list and removes each episode from the shown
 * list on the UI thread, while update(Episode) replaces or removes one changed episode.
 */
package com.lantetor.navcasts.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantetor.navcasts.R;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcasts.fragment.EpisodeFragment;
import com.lantetor.navcasts.util.TransactionHelper;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.model.PodcastLibrary;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import net.vrallev.android.cat.Cat;

public class DownloadAdapter extends NavAdapter {

    /**
     * Row kinds returned by getItemViewType and switched on when creating and binding rows.
     */
    private final int VIEW_TYPE_LOADING = 0;
    private final int VIEW_TYPE_EPISODE = 1;
    private final int VIEW_TYPE_HEADER = 2;

    private MainActivity activity;
    /**
     * Handed to DeleteAllTask by the header's click listener.
     */
    private DownloadAdapter downloadAdapter;
    /**
     * Stays true until FindDownloads finishes; while true, getItemCount adds the trailing loading
     * row.
     */
    private boolean loading = true;

    public DownloadAdapter(MainActivity activity, PodcastLibrary podcastLibrary) {
        super();
        this.activity = activity;
        downloadAdapter = this;
        try {
            // If the executor refuses the task, the exception is only printed, so loading stays
            // true and the loading row remains.
            new FindDownloads(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, podcastLibrary);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void setToRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this);
    }

    @Override
    public void update(Episode episode) {
        // An episode with no match in the shown list is ignored.
        Episode matchingEpisode = Episode.GetMatchingEpisodeFromEpisodes(episode, episodes);
        if (matchingEpisode == null) {
            return;
        }
        int position = episodes.indexOf(matchingEpisode);
        if (position != -1) {
            // adapter positions are shifted by one for the header
            if (episode.getDownloadStatus() == 4) {
                episodes.set(position, episode);
                notifyItemChanged(position + 1);
            } else {
                episodes.remove(position);
                notifyItemRemoved(position + 1);
            }
        }
    }

    @Override
    public void update(PodcastLibrary podcastLibrary) {

    }

    @Override
    public int getItemCount() {
        // With 3 episodes while loading this gives 5 rows: header 0, episodes 1 to 3, loading row
        // 4; once loading ends it gives 4.
        return (loading)?episodes.size()+2:episodes.size()+1; // last element will be loading header (if applicable) and first is delete all header
    }

    @Override
    public int getItemViewType(int position) {
        if (position<1) { // if it is the first item
            return VIEW_TYPE_HEADER;
        } else if (!loading || position<=episodes.size()) {
            return VIEW_TYPE_EPISODE;
        } else { // it is the last item and it is loading
            return VIEW_TYPE_LOADING;
        }
    }

    @NonNull
    @Override
    public EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        View view;
        // The default branch covers VIEW_TYPE_EPISODE.
        switch (type) {
            case VIEW_TYPE_LOADING:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_loading, viewGroup, false);
            break;
            case VIEW_TYPE_HEADER:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_delete_all, viewGroup, false);
            break;
            default:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_episode, viewGroup, false);
        }
        // All three row kinds share the same holder class.
        return new EpisodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER:
                // "Delete all episodes" button
                LinearLayout deleteAll = holder.itemView.findViewById(R.id.remove_all);
                deleteAll.setOnClickListener(new DeleteAllOnClickListener());
                break;
            case VIEW_TYPE_EPISODE:
                View view = holder.itemView;
                Episode episode = episodes.get(position-1); // header is not in episode array
                // The tag is what EpisodeOnClickListener reads back to know which episode was
                // tapped.
                view.setTag(episode);
                String title = episode.getTitle();
                if (title == null) {
                    title = activity.getString(R.string.unknown);
                }
                TextView titleView = view.findViewById(R.id.episode_title);
                TextView dateView = view.findViewById(R.id.date_view);
                ImageView imageView = view.findViewById(R.id.podcast_image);
                imageView.setVisibility(View.VISIBLE);
                titleView.setText(title);
                titleView.setContentDescription(title);
                dateView.setText(episode.getPrettyDate());
                dateView.setContentDescription(episode.getLongDate());
                episode.loadImageIntoView(imageView);
                view.setOnClickListener(new EpisodeOnClickListener());
                break;
            default: // loading item, nothing to bind
                break;
        }
    }

    private class EpisodeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the tapped episode's detail fragment with a slide-in transaction.
            EpisodeFragment fragment = new EpisodeFragment();
            fragment.setEpisode((Episode) v.getTag());
            TransactionHelper.SlideIn(activity, fragment);
        }
    }

    /**
     * Scans the library off the UI thread and feeds matches to the adapter one at a time through
     * publishProgress.
     */
    private static class FindDownloads extends AsyncTask<PodcastLibrary, Episode, Void> {

        private DownloadAdapter downloadAdapter;

        private FindDownloads(DownloadAdapter downloadAdapter) {
            this.downloadAdapter = downloadAdapter;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // loading is cleared before the notify, so the count already excludes row size+1 when
            // its removal is reported.
            downloadAdapter.loading = false;
            downloadAdapter.notifyItemRemoved(downloadAdapter.episodes.size()+1);
        }

        @Override
        protected void onProgressUpdate(Episode... values) {
            // Runs on the UI thread: with 2 episodes already shown, the new one makes size 3 and
            // is reported at row 3, its index 2 plus the header.
            downloadAdapter.episodes.add(values[0]);
            Cat.d("Got downloaded episode " + values[0]);
            downloadAdapter.notifyItemInserted(downloadAdapter.episodes.size());
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(PodcastLibrary... params) {
            // The library's lists are read in place from the worker thread.
            ArrayList<Podcast> podcasts = params[0].getPodcasts();
            Podcast podcast;
            Episode episode;
            for (int i = 0; i<podcasts.size(); i++) {
                podcast = podcasts.get(i);
                ArrayList<Episode> episodesUnsorted = podcast.getEpisodesUnsorted();
                for (int j = 0; j<episodesUnsorted.size(); j++) {
                    episode = episodesUnsorted.get(j);
                    if (episode != null) {
                        // Only episodes with download status 4 and a non-null URI are published;
                        // null entries are skipped.
                        if (episode.getDownloadStatus() == 4 && episode.getUri() != null) {
                            publishProgress(episode);
                        }
                    }
                }
            }
            return null;
        }
    }

    private static class DeleteAllTask extends AsyncTask<Void, Episode, Void> {

        /**
         * The context is held weakly; if it has been collected by the time the task runs, nothing
         * is deleted.
         */
        private WeakReference<Context> contextWeakReference;
        private DownloadAdapter downloadAdapter;
        private ArrayList<Episode> episodes;

        private DeleteAllTask(Context context, DownloadAdapter downloadAdapter) {
            contextWeakReference = new WeakReference<>(context);
            this.downloadAdapter = downloadAdapter;
            // Copied on the UI thread; the adapter's own list changes only in onProgressUpdate.
            episodes = new ArrayList<>(downloadAdapter.episodes);
        }

        @Override
        protected Void doInBackground(Void... v) {
            Context context = contextWeakReference.get();
            if (episodes.size() > 0 && context != null) {
                // The context is cast to MainActivity to reach its podcast library.
                ArrayList<Podcast> podcasts = ((MainActivity)context).getPodcastLibrary().getPodcasts();
                // First pass: deletes the library's matching instance of every copied episode.
                for (int i = 0; i<episodes.size(); i++) {
                    if (episodes.get(i) != null) {
                        Episode episode = Episode.GetMatchingEpisodeFromPodcasts(episodes.get(i), podcasts);
                        if (episode != null) {
                            episode.delete(context);
                        }
                    }
                }
                try {
                    // Second pass: for each head of the copy, deletes again, saves the episode
                    // through StorageUtil and publishes it. Once the copy is empty, get(0) throws
                    // IndexOutOfBoundsException, which ends the loop; a null head also ends it.
                    while (episodes.get(0) != null) {
                        Episode initialEpisodeRef = Episode.GetMatchingEpisodeFromPodcasts(episodes.get(0), podcasts);
                        if (initialEpisodeRef != null) {
                            initialEpisodeRef.delete(context);
                        }

                        StorageUtil storageUtil = new StorageUtil(context);
                        storageUtil.updateEpisode(episodes.get(0));
                        // The copy loses its head; the shown list loses that episode in
                        // onProgressUpdate.
                        publishProgress(episodes.remove(0));
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Episode... v) {
            try {
                // The deleted episode leaves the shown list here, on the UI thread.
                int position = downloadAdapter.episodes.indexOf(v[0]);
                if (downloadAdapter.episodes.remove(v[0])) {
                    downloadAdapter.notifyItemRemoved(position + 1);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private class DeleteAllOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Each tap starts a new deletion task on the shared thread pool.
            new DeleteAllTask(activity, downloadAdapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
