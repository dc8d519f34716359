/*
 * Drives the search bar in the bottom sheet. The constructor gathers every podcast's episodes into
 * one list, builds autocomplete rows for all podcasts and then all episodes, and wires touch and
 * editor listeners. A touch on the search field or icon expands and unlocks the sheet. Submitting
 * text or picking a row goes through collapseAll, which clears the field, collapses the sheet and
 * hides the keyboard. When the sheet reaches the collapsed state, the callback locks it again
 * unless the now-playing helper reports a song. A picked row slides a podcast or episode screen in
 * over the container.
 */
package com.lantetor.navcasts.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.annotation.NonNull;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lantetor.navcasts.R;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcasts.adapter.DiscoverAdapter;
import com.lantetor.navcasts.fragment.EpisodeFragment;
import com.lantetor.navcasts.fragment.PodcastFragment;
import com.lantetor.navcasts.layout.LockableBottomSheetBehavior;
import com.lantetor.navcasts.layout.SearchItemAutoCompleteTextView;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vrallev.android.cat.Cat;

public class SearchUtil {

    /**
     * One map per autocomplete row, with the title under "txt" and the Podcast or Episode under
     * "object".
     */
    private List<HashMap<String, Object>> searchResults = new ArrayList<>();
    private SearchItemAutoCompleteTextView searchText;
    private Activity activity;
    private NowPlayingHelper nowPlayingHelper;
    /**
     * Holds the episodes of all podcasts, gathered once in the constructor; episodes added to a
     * podcast later do not appear here or in the rows.
     */
    private ArrayList<Episode> episodes = new ArrayList<>();
    private ArrayList<Podcast> podcasts;
    /**
     * Stays null until the first search touch, which is why collapseAll checks it.
     */
    private LockableBottomSheetBehavior bottomSheetBehavior;
    private TextView nowPlayingPeekText;

    /**
     * Runs on every search touch, so each touch looks the behavior up again and replaces its
     * callback rather than adding a second one.
     */
    private void initBottomSheet() {
        bottomSheetBehavior = LockableBottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        View nowPlaying = activity.findViewById(R.id.now_playing);
        View bottomPeek = activity.findViewById(R.id.bottom_peek);
        // The full now-playing view starts hidden and the peek bar starts shown, matching a
        // collapsed sheet.
        nowPlaying.setAlpha(0);
        bottomPeek.setAlpha(1f);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Only the collapsed state is handled; the expanded and dragging states are
                // ignored.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    nowPlayingHelper.initBottomSheet();
                    // With nothing playing, the sheet is locked so it can't be dragged open; with
                    // a song it stays draggable.
                    if (!nowPlayingHelper.hasSong()) {
                        bottomSheetBehavior.lock();
                    }
                    nowPlayingPeekText.setVisibility(View.VISIBLE);
                    // This also clears the search text and focus, so closing the sheet by dragging
                    // resets the search just as pressing done does.
                    collapseAll();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    private void collapseAll() {
        searchText.setText("");
        searchText.clearFocus();
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // The keyboard is hidden through whichever view has focus; if no view has focus, the
        // keyboard is left as it is.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private class OnSearchClick implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Acts on ACTION_UP only, so one tap runs this once rather than on each down and move
            // event.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                initBottomSheet();
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Unlocked after expanding, so the user can drag the sheet back down while
                // searching.
                bottomSheetBehavior.unlock();
                nowPlayingPeekText.setVisibility(View.GONE);
                searchText.requestFocus();
            }
            // Returns false so the touch still reaches the view, which lets the text field take
            // focus and place its cursor.
            return false;
        }
    }

    private class OnSearchInput implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The text is read before collapseAll, which empties the field; in the other order
                // the search would get an empty string.
                String toSearch = textView.getText().toString();
                Cat.d("Entered search text " + toSearch);
                collapseAll();
                // Each search builds a new adapter for the entered text and binds it to the
                // podcast recycler.
                DiscoverAdapter discoverAdapter = new DiscoverAdapter(toSearch);
                discoverAdapter.setToRecyclerView(activity.findViewById(R.id.podcast_recycler));
                // Returning true consumes the done action; other actions return false and get the
                // default handling.
                return true;
            }
            return false;
        }
    }

    public SearchUtil(Activity activity, NowPlayingHelper nowPlayingHelper, ArrayList<Podcast> podcasts) {
        this.podcasts = podcasts;
        for (Podcast podcast : podcasts) {
            episodes.addAll(podcast.getEpisodesUnsorted());
        }
        this.activity = activity;
        // The field and the icon each get their own OnSearchClick, so touching either one starts a
        // search.
        searchText = activity.findViewById(R.id.now_playing_autocomplete);
        nowPlayingPeekText = activity.findViewById(R.id.now_playing_peek_text);
        searchText.setOnTouchListener(new OnSearchClick());
        activity.findViewById(R.id.search_icon).setOnTouchListener(new OnSearchClick());
        searchText.setOnEditorActionListener(new OnSearchInput());
        this.nowPlayingHelper = nowPlayingHelper;
        // The adapter is built last because it reads both the gathered episodes and searchText.
        initSearchResults();
    }

    private void initSearchResults() {
        for (Podcast podcast : this.podcasts) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("txt", podcast.getTitle());
            map.put("object", podcast);
            searchResults.add(map);
        }
        for (Episode episode : this.episodes) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("txt", episode.getTitle());
            map.put("object", episode);
            searchResults.add(map);
        }
        String[] from = new String[]{"txt", "object"};
        // Only "txt" has a target view; "object" stays in the map for getView to read.
        int[] to = new int[]{R.id.txt};
        // The base context goes only to the superclass; getView inflates rows with the activity.
        SearchResultAdapter searchResultAdapter = new SearchResultAdapter (activity.getBaseContext(), searchResults, R.layout.autocomplete_layout, from, to);
        searchText.setAdapter(searchResultAdapter);
    }

    private class SearchResultAdapter extends SimpleAdapter {
        private SearchResultAdapter(Context context, List<HashMap<String, Object>> items, int resource, String[] from, int[] to) {
            super(context, items, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);
            View view = convertView;
            // Recycled rows are reused, and a row is inflated only when convertView is null.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.autocomplete_layout, parent, false);
            }

            Map data = (Map) this.getItem(position);
            String txt = (String) data.get("txt");
            Object object = data.get("object");

            TextView txtView = view.findViewById(R.id.txt);
            txtView.setText(txt);

            ImageView imageView = view.findViewById(R.id.album_art);
            // Every row is first reset to the app icon tinted black, so a recycled row never keeps
            // the image of its last item, and rows of any other type keep this icon.
            Drawable image = activity.getDrawable(R.drawable.navcasts_icon);
            image.setTint(ContextCompat.getColor(activity, R.color.black));

            imageView.setImageDrawable(image);
            // Needs an exact class match, so a subclass of Podcast or Episode matches neither
            // branch and gets no new click listener.
            if (object.getClass().equals(Podcast.class)) {
                final Podcast podcast = (Podcast)object;
                podcast.loadImageIntoView(imageView);
                view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Closes the search first, then creates the podcast screen, registers
                            // it with MainActivity and slides it in over the container.
                            collapseAll();
                            PodcastFragment podcastFragment = new PodcastFragment();
                            podcastFragment.setPodcast(podcast);
                            ((MainActivity)view.getContext()).addFragment(podcastFragment);
                            TransactionHelper.SlideIn((FragmentActivity) view.getContext(), podcastFragment);
                        }
                });
            } else if (object.getClass().equals(Episode.class)) {
                final Episode episode = (Episode)object;
                episode.loadImageIntoView(imageView);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same sequence as for a podcast, but for the episode screen.
                        collapseAll();
                        EpisodeFragment episodeFragment = new EpisodeFragment();
                        episodeFragment.setEpisode(episode);
                        ((MainActivity)view.getContext()).addFragment(episodeFragment);
                        TransactionHelper.SlideIn((FragmentActivity) view.getContext(), episodeFragment);
                    }
                });
            }
            return view;
        }
    }

    /**
     * Converts density-independent pixels to pixels using the display's density; for example, 16
     * dp on a screen of density 2.0 gives 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }
}
