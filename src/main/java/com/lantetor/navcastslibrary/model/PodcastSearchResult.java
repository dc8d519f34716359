/*
 * Holds one podcast found in a search or chart listing, built from JSON in one of two layouts, and
 * fills in what the listing lacks before it is shown on a detail layout. setToColors starts a
 * GetMissingTask at once with the app's default colors. It then asks Glide for the full image,
 * falling back to the medium one, and each callback outcome starts another task with colors taken
 * from the artwork or already held. Each task first fetches a missing feed URL by id and a missing
 * description by parsing the feed, off the main thread. It then colors the views and wires the
 * subscribe button on the main thread. Subscribing turns the result into a Podcast through
 * createPodcast, and unsubscribing removes the entry in the shared podcast list that matches by
 * title and artist.
 */
package com.lantetor.navcastslibrary.model;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.example.navcastslibrary.R;
import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.exceptions.InvalidFeedException;
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException;
import com.lantetor.navcastslibrary.modules.GlideApp;
import com.lantetor.navcastslibrary.services.DataListenerService;
import com.lantetor.navcastslibrary.utils.IDHelper;
import com.lantetor.navcastslibrary.utils.PodcastDBHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import mkaflowski.mediastylepalette.MediaNotificationProcessor;

import net.vrallev.android.cat.Cat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastSearchResult {
    /**
     * Image size codes for loadImageIntoView(ImageView, int): 0 loads smallImage, 1 mediumImage, 2
     * fullImage, and any other value loads nothing.
     */
    public static final int IMAGE_SIZE_MEDIUM = 1;
    private static final int IMAGE_SIZE_SMALL = 0;
    private static final int IMAGE_SIZE_FULL = 2;
    private int id;
    private String title;
    private String artist;
    private String feedUrl;
    private PodcastFeed podcastFeed;
    private String smallImage;
    private String mediumImage;
    private String fullImage;
    private String description;
    /**
     * Colors taken from the artwork by setToColors. They tint the placeholders in the loadImage
     * methods and are passed to the Podcast built on subscribe; until set they keep the int
     * default 0.
     */
    private int primaryColor;
    private int accentColor;

    public PodcastSearchResult(int id, String title, String artist, String feedUrl, String smallImage,
                               String mediumImage, String fullImage, String description) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.feedUrl = feedUrl;
        this.smallImage = smallImage;
        this.mediumImage = mediumImage;
        this.fullImage = fullImage;
        this.description = description;
    }

    /**
     * Completes a result that may lack a feed URL or description, then applies the given colors
     * and subscribe behavior to the detail views. setToColors may start more than one of these for
     * the same result; each one works on its own copy of the reference and can replace it with a
     * freshly built result.
     */
    private static class GetMissingTask extends AsyncTask<Void, Void, Void> {
        private int accentColor;
        private int primaryColor;

        /**
         * The views are held weakly so a finished or discarded screen can be collected while the
         * task runs; onPostExecute touches the UI only if the main layout is still reachable.
         */
        private WeakReference<View> mainLayoutWeakReference;
        private WeakReference<ProgressBar> progressBarWeakReference;
        private WeakReference<ProgressBar> loadingWeakReference;
        private WeakReference<ImageView> buttonWeakReference;
        private WeakReference<TextView> titleWeakReference;
        private WeakReference<TextView> authorWeakReference;
        private WeakReference<TextView> descriptionWeakReference;

        /**
         * The caller's list of subscribed podcasts, shared with the click listener, which removes
         * an entry from it on unsubscribe.
         */
        private ArrayList<Podcast> podcasts;
        private PodcastSearchResult podcastSearchResult;

        private GetMissingTask
                (final int accentColor, final int primaryColor, final PodcastSearchResult podcastSearchResult, final View mainLayout,
                 final ProgressBar progressBar, final ProgressBar loadingProgressBar, final ImageView button, final TextView title,
                 final TextView author, final TextView description, ArrayList<Podcast> podcasts){

            this.podcasts = podcasts;
            this.accentColor = accentColor;
            this.primaryColor = primaryColor;
            this.podcastSearchResult = podcastSearchResult;
            Cat.d("Starting get missing task with " + mainLayout);
            this.mainLayoutWeakReference = new WeakReference<>(mainLayout);
            this.progressBarWeakReference = new WeakReference<>(progressBar);
            this.loadingWeakReference = new WeakReference<>(loadingProgressBar);
            this.buttonWeakReference = new WeakReference<>(button);
            this.titleWeakReference = new WeakReference<>(title);
            this.authorWeakReference = new WeakReference<>(author);
            this.descriptionWeakReference = new WeakReference<>(description);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // find the feed if we don't have it
            if (this.podcastSearchResult.feedUrl == null) {
                Cat.d("No feed url. Searching for matching podcast with id " + this.podcastSearchResult.id);
                this.podcastSearchResult = new PodcastSearchResult(this.podcastSearchResult.id);
            }

            // get the description by reading the podcast
            if (this.podcastSearchResult.description == null) {
                Cat.d("No description found. Searching for feed from url " + this.podcastSearchResult.feedUrl);
                // need to keep URL here in case we don't find a podcast
                String feedUrl = this.podcastSearchResult.feedUrl;
                PodcastFeed podcastFeed;
                try {
                    // A null or unparsable feed URL, for instance after a failed lookup, throws
                    // MalformedURLException. That exception is caught below and leaves an empty
                    // description.
                    URL url = new URL(this.podcastSearchResult.feedUrl);
                    podcastFeed = new PodcastFeed(url);
                    // The feed constructor assigns a fresh id from IDHelper and a feed URL from
                    // the parsed feed, replacing the reference held by this task.
                    this.podcastSearchResult = new PodcastSearchResult(podcastFeed);
                } catch (MalformedFeedException | InvalidFeedException | MalformedURLException e) {
                    e.printStackTrace();
                    this.podcastSearchResult.description = "";
                }
                // set the URL back after the constructor has been used
                this.podcastSearchResult.feedUrl = feedUrl;

                Cat.d("Set search result feed to " + this.podcastSearchResult.feedUrl);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // The colors go into whichever result doInBackground left behind, so the Podcast built
            // on subscribe carries them. The object setToColors was called on is not changed here.
            podcastSearchResult.primaryColor = primaryColor;
            podcastSearchResult.accentColor = accentColor;

            final View mainLayout = mainLayoutWeakReference.get();
            final ImageView button = buttonWeakReference.get();
            final ProgressBar progressBar = progressBarWeakReference.get();
            final ProgressBar loadingBar = loadingWeakReference.get();
            final TextView titleView = titleWeakReference.get();
            final TextView authorView = authorWeakReference.get();
            final TextView descriptionView = descriptionWeakReference.get();

            if (mainLayout != null) {
                mainLayout.setBackgroundColor(primaryColor);

                // the accent color at full opacity
                int buttonColor = ColorUtil.stripAlpha(accentColor);

                // SRC_IN replaces the icon's own colors with the opaque accent while keeping its
                // shape.
                button.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);

                titleView.setTextColor(accentColor);
                authorView.setTextColor(buttonColor);
                descriptionView.setTextColor(buttonColor);
                // A feed whose title could not be read leaves the description null: none is shown.
                String description = podcastSearchResult.description != null ? podcastSearchResult.description : "";
                // FROM_HTML_MODE_COMPACT needs API level 24 (N); older devices use the
                // single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    descriptionView.setText
                            (Html.fromHtml(description,
                                    Html.FROM_HTML_MODE_COMPACT));
                } else {
                    descriptionView.setText(Html.fromHtml(description));
                }
                // MULTIPLY tints the spinner shown while subscribing to match the button.
                progressBar.getIndeterminateDrawable().setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);

                mainLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // if we're already subscribed, remove the podcast from the library
                        final Podcast subscribedPodcast = podcastSearchResult.alreadySubscribed
                                (podcasts);
                        if (subscribedPodcast != null) {
                            // set the icon
                            button.setImageDrawable(mainLayout.getContext().getDrawable(R.drawable.ic_add_circle_outline_white_32dp));

                            // show a toast
                            Toast.makeText(mainLayout.getContext(), R.string.un_subscribed, Toast.LENGTH_SHORT).show();

                            // remove from the list
                            podcasts.remove(subscribedPodcast);

                            // The icon, toast and list change at once on the main thread. The
                            // database and unsubscribe message are handled on a background thread.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // remove from the database
                                    PodcastDBHelper database = App.getDatabase();
                                    // The podcast is deleted by the id stored on the library
                                    // entry, which can differ from this result's id.
                                    database.deletePodcast(subscribedPodcast.getId());
                                    database.close();

                                    // send the unsubscribe
                                    DataListenerService.Companion.sendUnsubscribe(mainLayout.getContext(),
                                            subscribedPodcast);
                                }
                            });
                        }

                        // if we're not already subscribed, add to library
                        else {
                            // remove button and show progress
                            button.setVisibility(View.INVISIBLE);
                            // The progress bar stays visible until Podcast.loadEpisodes takes over
                            // the button and bar passed to it.
                            progressBar.setVisibility(View.VISIBLE);

                            // subscribe to podcast and add episodes to library
                            podcastSearchResult.addPodcastToLibrary
                                    (mainLayout.getContext(), button, progressBar);
                        }
                    }
                });
            }
        }
    }

    /**
     * Returns if the result has already been subscribed to
     * @param podcasts The list of subscribed podcasts
     * @return The Podcast if already subscribed, or null
     */
    public Podcast alreadySubscribed(ArrayList<Podcast> podcasts){
        // Returns the first entry whose title and artist both equal this result's. For example, a
        // list holding ("Show A", "Ann") and ("Show B", "Bob") matched against "Show B"/"Bob"
        // returns the second entry, and an empty list returns null.
        for(int i = 0; i < podcasts.size(); i++){
            try {
                if(podcasts.get(i).getTitle().equals(this.getTitle()) && podcasts.get(i).getArtist().equals(this.getArtist())){
                    Cat.d("Found match");
                    return podcasts.get(i);
                }
            } catch (NullPointerException e){
                // An entry or this result with a null title or artist throws here. The exception
                // is caught, so that entry is skipped and the loop goes on.
                e.printStackTrace();
            }
        }

        return null;
    }

    public String getTitle() {
        return this.title;
    }

    public int getId() {
        return this.id;
    }

    public String getArtist() {
        return this.artist;
    }

    public String getDescription() {
        return this.description;
    }


    /**
     * Builds a result from a parsed feed. If reading the title fails, the title stays "" and the
     * description stays null, because both are read in the same try. All three image sizes share
     * the one image string from the feed's iTunes info.
     */
    private PodcastSearchResult(PodcastFeed podcastFeed) {
        String description = null;

        ITunesInfo iTunesInfo = podcastFeed.getITunesInfo();

        String title = "";
        try {
            title = podcastFeed.getTitle();
            description = podcastFeed.getDescription();
        } catch (MalformedFeedException e) {
            e.printStackTrace();
        }

        this.id = IDHelper.getUniqueID();
        this.title = title;
        this.artist = iTunesInfo.getAuthor();
        this.podcastFeed = podcastFeed;
        this.feedUrl = podcastFeed.getFeedURL().toString();
        this.smallImage = iTunesInfo.getImageString();
        this.mediumImage = iTunesInfo.getImageString();
        this.fullImage = iTunesInfo.getImageString();
        this.description = description;
    }

    /**
     * Looks the podcast up by its id through the iTunes lookup endpoint and copies the hit. If the
     * request fails or finds nothing, every field keeps its default: id 0 and all strings null.
     */
    private PodcastSearchResult(int id) {
        // jsonStr stays null on any IOException, which skips the parsing below and leaves every
        // field at its default.
        String jsonStr = null;
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            // The lookup returns the same JSON layout as a search, so the non-feed branch of
            // getPodcastsFromJson parses it.
            URL url = new URL("https://itunes.apple.com/lookup?id=" + id);
            connection = (HttpURLConnection)url.openConnection();
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder stringBuffer = new StringBuilder();
            String line;
            // Each line is re-joined with "\n" because readLine strips line endings.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append("\n");
            }

            jsonStr = stringBuffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection and reader are released whether or not reading succeeded. A failed
            // close is only logged.
            if (connection != null) {
                connection.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonStr != null) {
            ArrayList<PodcastSearchResult> podcastSearchResults =
                    getPodcastsFromJson(jsonStr, false);
            // Only the first hit is copied. An empty or unparsable response leaves this object
            // with no feed URL, which makes the feed parse in GetMissingTask fail and set an empty
            // description.
            if (podcastSearchResults != null && !podcastSearchResults.isEmpty()) {
                PodcastSearchResult podcastSearchResult = podcastSearchResults.get(0);
                this.id = podcastSearchResult.id;
                this.title = podcastSearchResult.title;
                this.artist = podcastSearchResult.artist;
                this.feedUrl = podcastSearchResult.feedUrl;
                this.smallImage = podcastSearchResult.smallImage;
                this.mediumImage = podcastSearchResult.mediumImage;
                this.fullImage = podcastSearchResult.fullImage;
                this.description = podcastSearchResult.description;
            }
        }
    }

    /**
     * Entry point used by the subscribe button; all work is in createPodcast.
     */
    private void addPodcastToLibrary(Context context, ImageView button, ProgressBar progressBar) {
        createPodcast(context, button, progressBar);
    }

    private void createPodcast(Context context, ImageView button, ProgressBar progressBar) {
        // The description falls back in order: this result's own description, then the parsed
        // feed's description, then "" if neither exists or reading the feed fails.
        String description = "";
        if (this.description != null) {
            description = this.description;
        } else if (podcastFeed != null) {
            try {
                description = podcastFeed.getDescription();
            } catch (MalformedFeedException e) {
                e.printStackTrace();
            }
        }
        Cat.d("Creating a podcast with " + feedUrl);
        // The Podcast starts with an empty episode list and this result's colors, id and image
        // strings; loadEpisodes then fills it using the button and progress bar it is given.
        Podcast podcast =
                new Podcast
                        (id, title, artist, description, smallImage, mediumImage, fullImage, feedUrl,
                                new ArrayList<Episode>(), primaryColor, accentColor, false);

        podcast.loadEpisodes(context, true, button, progressBar);
    }

    /**
     * Expects progressBar[0] to be the subscribe spinner and progressBar[1] the loading bar, and
     * textViews[0..2] to be the title, author and description views.
     */
    public void setToColors(final View mainLayout, final ProgressBar[] progressBar,
            final ImageView button, final TextView[] textViews, final ArrayList<Podcast> podcasts) {
        Cat.d("Setting to colors");
        // show the default colors until the image colors are known
        new GetMissingTask
                (ContextCompat.getColor(App.getAppContext(), R.color.accent),
                        ContextCompat.getColor(App.getAppContext(), R.color.dark_background), this,
                        mainLayout, progressBar[0], progressBar[1], button, textViews[0],
                        textViews[1], textViews[2], podcasts).executeOnExecutor
                (AsyncTask.THREAD_POOL_EXECUTOR);

        // The anonymous targets need a final reference to this result to hand it to the later
        // tasks.
        final PodcastSearchResult podcastSearchResult = this;

        // override(500) asks Glide for a 500 by 500 pixel decode of the full-size artwork. Tying
        // the request to mainLayout makes it follow that view's lifecycle.
        Glide.with(mainLayout).
                load(fullImage).
                apply(new RequestOptions().override(500)).
                into(new Target<Drawable>(){

                    @Override
                    public void onStart() {
                        Cat.d("Starting search for image");
                    }

                    @Override
                    public void onStop() {

                    }

                    @Override
                    public void onDestroy() {

                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        Cat.d("Load failed. Trying smaller");
                        // The second try uses the medium artwork with a 10000 ms timeout.
                        Glide.with(mainLayout).
                                load(mediumImage).
                                apply(new RequestOptions().timeout(10000)).
                                into(new Target<Drawable>() {
                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onStop() {

                                    }

                                    @Override
                                    public void onDestroy() {

                                    }

                                    @Override
                                    public void onLoadStarted(@Nullable Drawable placeholder) {
                                        Cat.d("Making second attempt");
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        Cat.d("Second attempt failed. Loading info");
                                        // Both images failed, so the task gets the colors this
                                        // object already holds. These stay at their default of 0
                                        // unless an earlier extraction set them.
                                        new GetMissingTask(accentColor, primaryColor, podcastSearchResult,
                                                mainLayout, progressBar[0], progressBar[1], button,
                                                textViews[0], textViews[1], textViews[2], podcasts)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        Toast.makeText(mainLayout.getContext(), "Could not load image", Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                        Cat.d("Got smaller image. Loading info");
                                        MediaNotificationProcessor processor = new MediaNotificationProcessor(mainLayout.getContext(), resource);
                                        // These assignments write the outer object's fields, so
                                        // later placeholders from the loadImage methods are tinted
                                        // with the artwork colors too.
                                        primaryColor = processor.getBackgroundColor();
                                        accentColor = processor.getPrimaryTextColor();

                                        // The accent becomes partly transparent for the title
                                        // text. GetMissingTask strips the alpha again for the
                                        // button, author and description.
                                        accentColor = ColorUtil.adjustAlpha(accentColor, 0.65f);

                                        Cat.d("Got primary color " + primaryColor);
                                        Cat.d("Got accent color " + accentColor);
                                        new GetMissingTask(accentColor, primaryColor, podcastSearchResult,
                                                mainLayout, progressBar[0], progressBar[1], button,
                                                textViews[0], textViews[1], textViews[2], podcasts)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }

                                    @Override
                                    public void removeCallback(@NonNull SizeReadyCallback cb) {

                                    }

                                    @Override
                                    public void getSize(@NonNull SizeReadyCallback cb) {
                                        // No size is fixed for this load, so it takes the image as it is.
                                        cb.onSizeReady(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                                    }

                                    @Override
                                    public void setRequest(@Nullable Request request) {

                                    }

                                    @Nullable
                                    @Override
                                    public Request getRequest() {
                                        // No request is stored, so Glide cannot find or clear an
                                        // earlier request on this target.
                                        return null;
                                    }

                                    @Override
                                    public void onLoadCleared(@Nullable Drawable placeholder) {

                                    }
                                });
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        Cat.d("Got image");
                        // Same color extraction as the medium-image path: the background color
                        // becomes primaryColor and the text color, made partly transparent,
                        // becomes accentColor, and both are stored on this object.
                        MediaNotificationProcessor processor = new MediaNotificationProcessor(mainLayout.getContext(), resource);
                        primaryColor = processor.getBackgroundColor();
                        accentColor = processor.getPrimaryTextColor();

                        accentColor = ColorUtil.adjustAlpha(accentColor, 0.65f);

                        Cat.d("Got primary color " + primaryColor);
                        Cat.d("Got accent color " + accentColor);
                        new GetMissingTask(accentColor, primaryColor, podcastSearchResult,
                                mainLayout, progressBar[0], progressBar[1], button,
                                textViews[0], textViews[1], textViews[2], podcasts)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void removeCallback(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void getSize(@NonNull SizeReadyCallback cb) {

                    }

                    @Override
                    public void setRequest(@Nullable Request request) {

                    }

                    @Nullable
                    @Override
                    public Request getRequest() {
                        return null;
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    public void loadImageIntoView(ImageView imageView) {
        // The round button drawable is tinted with primaryColor. It serves as the placeholder
        // while loading and as the fallback that Glide shows when fullImage is null.
        Drawable drawable = imageView.getContext().getDrawable(R.drawable.round_button);
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable.setTint(primaryColor);

        GlideApp.with(imageView).
                load(this.fullImage).
                placeholder(drawable).
                fallback(drawable).
                into(imageView);
    }

    /**
     * Every size is circle-cropped. For example, imageType 2 with a null fullImage loads
     * mediumImage, and imageType 1 with a null mediumImage shows the tinted fallback.
     */
    public void loadImageIntoView(ImageView imageView, int imageType) {
        Drawable drawable = imageView.getContext().getDrawable(R.drawable.round_button);
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable.setTint(primaryColor);

        switch (imageType) {
            case IMAGE_SIZE_SMALL:
                GlideApp.with(imageView).
                        load(this.smallImage).
                        placeholder(drawable).
                        circleCrop().
                        into(imageView);
                break;
            case IMAGE_SIZE_MEDIUM:
                GlideApp.with(imageView).
                        load(this.mediumImage).
                        placeholder(drawable).
                        fallback(drawable).
                        circleCrop().
                        into(imageView);
                break;
            case IMAGE_SIZE_FULL:
                if (this.fullImage == null) {
                    GlideApp.with(imageView).
                            load(this.mediumImage).
                            placeholder(drawable).
                            fallback(drawable).
                            circleCrop().
                            into(imageView);
                } else {
                    GlideApp.with(imageView).
                            load(this.fullImage).
                            placeholder(drawable).
                            fallback(drawable).
                            circleCrop().
                            into(imageView);
                }
                break;
        }
    }

    public void loadRoundedImageIntoView(ImageView imageView) {
        // The context is passed to roundedCorners together with the value 10.
        Context context = imageView.getContext();

        Drawable drawable = imageView.getContext().getDrawable(R.drawable.round_button);
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable.setTint(primaryColor);

        // A missing full image falls back to the medium one. DiskCacheStrategy.ALL keeps both the
        // downloaded and the transformed copy on disk, and the cross-fade eases the swap from the
        // placeholder.
        if (this.fullImage == null) {
            GlideApp.with(imageView).
                    load(this.mediumImage).
                    placeholder(drawable).
                    fallback(drawable).
                    transition(DrawableTransitionOptions.withCrossFade()).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    roundedCorners(context, 10).
                    into(imageView);
        } else {
            GlideApp.with(imageView).
                    load(this.fullImage).
                    placeholder(drawable).
                    fallback(drawable).
                    transition(DrawableTransitionOptions.withCrossFade()).
                    diskCacheStrategy(DiskCacheStrategy.ALL).
                    roundedCorners(context, 10).
                    into(imageView);
        }
    }

    /**
     * Parses one of two JSON layouts into results. With feedJson true it reads feed.results, and
     * each entry gives id, title, artist and medium artwork only. Otherwise it reads resultCount
     * and results, where each entry also gives the feed URL and all three artwork sizes. An entry
     * missing any field is skipped, and an unparsable document returns null.
     */
    public static ArrayList<PodcastSearchResult> getPodcastsFromJson(String jsonStr, Boolean feedJson) {
        if (feedJson) {
            try {
                Cat.d(jsonStr);

                JSONObject jsonObject = new JSONObject(jsonStr);
                ArrayList<PodcastSearchResult> podcasts = new ArrayList<>();
                JSONArray podcastJsonArray = jsonObject.getJSONObject("feed").getJSONArray("results");
                Cat.d("Got " + podcastJsonArray.length() + " results");
                for (int i = 0; i < podcastJsonArray.length(); i++) {
                    try {
                        Cat.d("Trying to create a podcast");

                        JSONObject oneJSONObject = podcastJsonArray.getJSONObject(i);
                        // Feed URL and description are left null, so GetMissingTask must look the
                        // podcast up by id before it can read the feed.
                        podcasts.add(new PodcastSearchResult(
                                oneJSONObject.getInt("id"),                 // id
                                oneJSONObject.getString("name"),            // title
                                oneJSONObject.getString("artistName"),      // artist
                                null,                                       // feed url
                                null,    // smallImage
                                oneJSONObject.getString("artworkUrl100"),   // medium image
                                null,    // full image
                                null));                                     // description
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returns the list even when it is empty, for example when every entry was missing
                // a field.
                return podcasts;

            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                int resultCount = jsonObject.getInt("resultCount");

                ArrayList<PodcastSearchResult> podcasts = new ArrayList<>();
                // A resultCount of 0 returns null, not an empty list. For example, resultCount 3
                // where the second entry lacks feedUrl yields a list of two.
                if (resultCount > 0) {
                    JSONArray resultsArray = jsonObject.getJSONArray("results");
                    // The loop is bounded by resultCount, not the array length. An index past the
                    // array's end throws JSONException, which is caught per entry like a missing
                    // field.
                    for (int i = 0; i < resultCount; i++) {
                        try {
                            JSONObject oneObject = resultsArray.getJSONObject(i);
                            podcasts.add(new PodcastSearchResult(
                                    oneObject.getInt("collectionId"),           // id
                                    oneObject.getString("collectionName"),      // title
                                    oneObject.getString("artistName"),          // artist
                                    oneObject.getString("feedUrl"),             // feed url
                                    oneObject.getString("artworkUrl60"),        // small image
                                    oneObject.getString("artworkUrl100"),       // medium image
                                    oneObject.getString("artworkUrl600"),       // full image
                                    null));                                     // description
                            // Logged only after the entry was added, so it prints the URLs of
                            // accepted entries.
                            Cat.d(oneObject.getString("feedUrl"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return podcasts;
                }
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
