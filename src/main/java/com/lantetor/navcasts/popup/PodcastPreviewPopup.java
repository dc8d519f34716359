/*
 * Shows a dialog that previews one podcast search result. It inflates the preview layout, fills in
 * the title, artist and image from the result, lets the result color the views against the
 * library's podcasts, and shows the dialog at once. The constructor does all the work, and no code
 * outside it reads the view fields.
 */
package com.lantetor.navcasts.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantetor.navcasts.R;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcastslibrary.model.PodcastSearchResult;

public class PodcastPreviewPopup {

    private TextView podcastTitle;
    private TextView podcastArtist;
    private TextView podcastDescription;
    private ImageView addButton;
    private ProgressBar addingBar;
    private ProgressBar loadingBar;

    public PodcastPreviewPopup(Activity activity, PodcastSearchResult searchResult) {

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with no parent, so the layout parameters on its XML root are not
        // applied.
        View layout = layoutInflater.inflate(R.layout.view_podcast_preview, null);

        LinearLayout previewContent = layout.findViewById(R.id.preview_content);
        previewContent.setVisibility(View.INVISIBLE);
        ImageView podcastImage = layout.findViewById(R.id.podcast_image);
        addButton = layout.findViewById(R.id.add_button);
        podcastTitle = layout.findViewById(R.id.podcast_title);
        podcastArtist = layout.findViewById(R.id.podcast_artist);
        podcastDescription = layout.findViewById(R.id.podcast_description);
        loadingBar = layout.findViewById(R.id.loading_bar);
        addingBar = layout.findViewById(R.id.adding_bar);

        // The activity must be a MainActivity because the podcast library is read from it; any
        // other activity fails this cast with a ClassCastException.
        MainActivity mainActivity = (MainActivity)activity;



        // A non-null match means the podcast is already in the library, so the add button shows
        // the remove icon instead.
        if (searchResult.alreadySubscribed(mainActivity.getPodcastLibrary().getPodcasts()) != null) {
            addButton.setImageDrawable(activity.getDrawable(R.drawable.ic_remove_circle_outline_white_32dp));
        }

        searchResult.loadImageIntoView(podcastImage, PodcastSearchResult.IMAGE_SIZE_MEDIUM);
        podcastTitle.setText(searchResult.getTitle());
        podcastArtist.setText(searchResult.getArtist());
        // Both progress bars, the add button and all three text views are handed to the result,
        // which colors them to match it.
        searchResult.setToColors(previewContent, new ProgressBar[]{addingBar, loadingBar}, addButton, new TextView[]{podcastTitle, podcastArtist, podcastDescription},
                mainActivity.getPodcastLibrary().getPodcasts());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .create();

        dialog.show();
    }
}
