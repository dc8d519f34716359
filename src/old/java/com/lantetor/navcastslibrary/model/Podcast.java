/*
 * Models one podcast: its feed address, metadata, episode list and two theme colours, plus the
 * operations that fetch, save and announce it. Feed data comes in through loadEpisodes, which runs
 * XmlTask on the thread pool, or through updateEpisodes, which runs on the caller's thread. Both
 * parse the feed, add episodes not already in the list, and save the podcast through StorageUtil
 * when the artist or image changed. Both then call updateColors, which has Glide load the artwork,
 * takes primary and accent colours from it, and saves the podcast again on a new thread. Other
 * components learn of changes through broadcasts that carry only the int id.
 */
package com.lantetor.navcastslibrary.model;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.example.navcastslibrary.R;
import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.exceptions.InvalidFeedException;
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException;
import com.lantetor.navcastslibrary.services.DataListenerService;
import com.lantetor.navcastslibrary.utils.DimenHelper;
import com.lantetor.navcastslibrary.utils.IDHelper;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mkaflowski.mediastylepalette.MediaNotificationProcessor;

import net.vrallev.android.cat.Cat;

public class Podcast {

    // intent operations
    public static final String ACTION_UPDATE = "com.lantetor.navcasts.broadcast_podcast_update";
    /**
     * Broadcast actions for podcast changes; both put this podcast's int id under EXTRA_PODCAST,
     * so receivers must look the podcast up by id.
     */
    public static final String ACTION_UNSUBSCRIBE = "com.lantetor.navcasts.broadcast_podcast_unsubscribe";
    public static final String EXTRA_PODCAST = "com.lantetor.navcasts.extra_podcast";

    // variables
    private int id;
    /**
     * May be null when built through the full constructor; getTitle and getArtist return "" in
     * that case, but foundMatch reads these fields directly.
     */
    private String title;
    private String artist;

    private String description;
    private String smallImage;
    private String mediumImage;
    private String fullImage;
    private String podcastFeed;
    /**
     * getEpisodes replaces this reference whenever it sorts, so a list obtained earlier stops
     * seeing later additions; XmlTask and updateEpisodes append to whichever list is current.
     */
    private ArrayList<Episode> episodes;

    /**
     * A stored 0 means no colour has been extracted yet; the Context-taking getters return a fixed
     * default in that case.
     */
    private int primaryColor;
    private int accentColor;

    private static final int IMAGE_SIZE_SMALL = 0;
    private static final int IMAGE_SIZE_MEDIUM = 1;
    public static final int IMAGE_SIZE_FULL = 2;

    /**
     * Shared by every Podcast; -1 means not yet measured, and getScreenHeight fills it once from
     * the application context.
     */
    private static int screenHeight = -1;

    /**
     * Stores every argument as given, including the episode list reference, so the caller and this
     * podcast share one list.
     */
    public Podcast(int id, String title, String artist, String description, String smallImage, String mediumImage, String fullImage, String podcastFeed, ArrayList<Episode> episodes, int primaryColor, int accentColor)
    {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.description = description;
        this.smallImage = smallImage;
        this.mediumImage = mediumImage;
        this.fullImage = fullImage;
        this.podcastFeed = podcastFeed;
        this.episodes = episodes;
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
    }

    /**
     * Builds a new subscription with a fresh id from IDHelper and empty strings in place of
     * metadata. Empty image strings are non-null, so getLargestImage returns "" for such a podcast
     * rather than falling back. The colours match the defaults the getters use for 0.
     */
    public Podcast(String title, String podcastFeed)
    {
        this.id = IDHelper.getUniqueID();
        this.title = title;
        this.artist = "";
        this.description = "";
        this.smallImage = "";
        this.mediumImage = "";
        this.fullImage = "";
        this.podcastFeed = podcastFeed;
        this.episodes = new ArrayList<>();

        this.primaryColor = Color.parseColor("#261a15");
        this.accentColor = Color.parseColor("#ffdf80");
    }

    public int getId()
    {
        return this.id;
    }

    public String getTitle()
    {
        // Returning "" keeps the equals calls in GetMatchingPodcast and isUnique from throwing on
        // a missing title.
        if(this.title == null)
            return "";

        return this.title;
    }

    public String getArtist() {
        if(this.artist == null)
            return "";

        return this.artist;
    }

    public String getFullImage()
    {
        return this.fullImage;
    }
    public String getDescription() {return this.description;}
    public String getPodcastFeed() {return this.podcastFeed;}

    /**
     * The high-contrast setting overrides any stored or extracted colour; otherwise 0 is treated
     * as unset and mapped to the default.
     */
    public int getPrimaryColor(Context context)
    {
        if (SettingsUtil.GetHighContrast(context))
            return Color.BLACK;

        if (this.primaryColor == 0)
            return Color.parseColor("#261a15");

        return this.primaryColor;
    }

    /**
     * Stored accents are scaled to 65% alpha, and so is white in high contrast, but the default
     * for an unset accent is returned at full opacity.
     */
    public int getAccentColor(Context context)
    {
        if (SettingsUtil.GetHighContrast(context))
            return ColorUtil.adjustAlpha(Color.WHITE, 0.65f);

        if (this.accentColor == 0)
            return Color.parseColor("#ffdf80");

        return ColorUtil.adjustAlpha(this.accentColor, 0.65f);
    }

    /**
     * Compares the channel sums of the background colour and the opaque accent; true means the
     * background is brighter than the text. For example, a white primary sums to 765 and a black
     * accent to 0, so the result is true.
     */
    public boolean isLight(Context context)
    {
        float primaryL = luminance(this.getPrimaryColor(context));
        float accentL = luminance(this.getStrippedAccent(context));

        return primaryL > accentL;
    }

    /**
     * An unweighted sum of the three channels in the range 0 to 765; alpha is ignored.
     */
    private static float luminance(int color)
    {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    /**
     * Removes the alpha that getAccentColor adds, so brightness comparisons use the opaque colour.
     */
    public int getStrippedAccent(Context context)
    {
        return ColorUtil.stripAlpha(this.getAccentColor(context));
    }

    /**
     * Sorts on every call, which replaces the episodes reference when the list holds more than one
     * entry.
     */
    public ArrayList<Episode> getEpisodes() {
        this.sortEpisodes();
        return this.episodes;
    }

    private int getScreenHeight()
    {
        // get the screen height if not set;
        if (screenHeight == -1)
            screenHeight = DimenHelper.GetScreenHeight(App.getAppContext());

        return screenHeight;
    }

    /**
     * Returns the live list without sorting or replacing it; changes made through it affect this
     * podcast directly.
     */
    public ArrayList<Episode> getEpisodesUnsorted() {
        return this.episodes;
    }

    /**
     * Lists of zero or one episode are left alone and keep their reference. Larger lists are
     * copied into an array, sorted there and wrapped in a new ArrayList.
     */
    private void sortEpisodes()
    {
        if (this.episodes.size() > 1)
        {
            Episode[] episodeArray = this.episodes.toArray(new Episode[this.episodes.size()]);
            try
            {
                // Arrays.sort throws IllegalArgumentException when a comparator breaks its
                // contract. Catching it keeps the array in whatever partial order it reached, and
                // that order is still rebuilt into the list below.
                Arrays.sort(episodeArray, Episode.DateComparator);
            }
            catch(IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            this.episodes = new ArrayList<Episode>(Arrays.asList(episodeArray));
        }
    }

    /**
     * Overwrites the id, which is the value that sendUpdate and sendUnsubscribe put into their
     * broadcasts.
     */
    public void setOrder(int id)
    {
        this.id = id;
    }

    private void setDescription(String description) { this.description = description;}

    public void setAllPlayed(Context context, boolean played)
    {
        // Returns at once; the task marks the episodes, saves the podcast and triggers
        // UpdatePodcasts on a pool thread.
        new setAllPlayedTask(context, played).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    public int getUnplayedCount()
    {
        int count = 0;

        for (int i = 0; i < this.episodes.size(); i++)
        {
            // Null entries are skipped rather than counted, so an empty or all-null list gives 0.
            if (this.episodes.get(i) == null || this.episodes.get(i).getPlayed() == true)
                continue;

            count++;
        }

        return count;
    }

    public void loadImageIntoView(ImageView view)
    {
        // Defaults to the circular crop.
        loadImageIntoView(view, true);
    }

    /**
     * Picks the first non-null URL from full, medium and small. An empty string counts as present,
     * so "" is returned instead of trying the next size.
     */
    private String getLargestImage()
    {
        if(this.fullImage != null)
        {
            return this.fullImage;
        }

        if(this.mediumImage != null)
        {
            return this.mediumImage;
        }

        if(this.smallImage != null)
        {
            return this.smallImage;
        }

        return null;
    }

    /**
     * Letter tiles are 80 by 80 and use the raw stored accentColor. The high-contrast setting and
     * the 65% alpha from getAccentColor therefore do not apply here.
     */
    private TextDrawable.IShapeBuilder getBuilder()
    {
        return TextDrawable.builder()
                .beginConfig()
                .width(80)
                .height(80)
                .textColor(this.accentColor)
                .endConfig();
    }

    private String getFirstLetter()
    {
        // This initial value is always replaced by one of the branches below.
        String firstLetter = this.title;

        if(this.title != null && !this.title.isEmpty())
        {
            firstLetter = this.title.substring(0, 1);
        }
        else //If the title is null or empty
        {
            // Titles that are null or empty get the letter U.
            firstLetter = "U";
        }

        return firstLetter;
    }

    /**
     * The same letter tile serves as placeholder, fallback and error image. Glide shows the
     * fallback when the loaded model is null and the error image when the load fails, so the tile
     * stays visible in both cases. The circle flag chooses a round tile with circleCrop or a
     * square tile with no crop.
     */
    public void loadImageIntoView(ImageView view, boolean circle)
    {
        Context context = view.getContext();
        String firstLetter = getFirstLetter();

        TextDrawable.IShapeBuilder drawableBuilder = getBuilder();
        TextDrawable textDrawable;

        if(circle)
        {
            textDrawable = drawableBuilder.buildRound(firstLetter, this.primaryColor);

            Glide.with(context)
                    .load(getLargestImage())
                    .apply(new RequestOptions()
                    .placeholder(textDrawable)
                    .fallback(textDrawable)
                    .error(textDrawable)
                    .circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view);
        }
        else
        {
            textDrawable = drawableBuilder.buildRect(firstLetter, this.primaryColor);

            Glide.with(context)
                    .load(getLargestImage())
                    .apply(new RequestOptions()
                    .placeholder(textDrawable)
                    .fallback(textDrawable)
                    .error(textDrawable))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(view);
        }
    }

    public void loadRoundedImageIntoView(ImageView view)
    {
        Context context = view.getContext();
        String firstLetter = getFirstLetter();

        // Uses a radius of 10 for the tile, and passes 10 again to MyGlideExtension.roundedCorners
        // for the loaded image. This method loads fullImage only, not the largest available size.
        TextDrawable textDrawable = getBuilder().buildRoundRect(firstLetter, this.primaryColor, 10);

        Glide.with(context)
                .load(this.fullImage)
                .apply(MyGlideExtension.roundedCorners(new RequestOptions()
                .placeholder(textDrawable)
                .fallback(textDrawable)
                .error(textDrawable), context, 10))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(view);
    }

    public void loadEpisodes(Context context, boolean markAllPlayed, ImageView addButton, ProgressBar progressBar)
    {
        // Passes the live episodes list, so the task appends new episodes straight into this
        // podcast's list from a pool thread. The feed URL is the task's only parameter.
        new XmlTask(context, this, markAllPlayed, addButton, progressBar, episodes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.podcastFeed);
    }

    // get and return podcast with the same information
    public static Podcast GetMatchingPodcast(Podcast podcast, PodcastLibrary library)
    {
        // Matches on title alone and returns the first library entry with an equal title. A
        // NullPointerException from a null entry is caught and that entry is skipped; null is
        // returned when nothing matches.
        ArrayList<Podcast> podcasts = library.getPodcasts();
        for(int i = 0; i < podcasts.size(); i++)
        {
            try
            {
                if (podcasts.get(i).getTitle().equals(podcast.getTitle()))
                {
                    return podcasts.get(i);
                }
            }
            catch (NullPointerException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    public boolean foundMatch(ArrayList<Podcast> podcasts)
    {
        for(Podcast podcast : podcasts)
        {
            // Reads the raw fields, so a null title or artist is not turned into "" here as it is
            // in isUnique.
            if (podcast.title.equals(this.title)
                    && podcast.artist.equals(this.artist))
            {
                return true;
            }
        }

        return false;

    }

    /**
     * Sends only the id, so receivers read the rest of the podcast from their own copy.
     */
    public void sendUpdate(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(EXTRA_PODCAST, this.id);
        context.sendBroadcast(intent);
    }

    public void sendUnsubscribe(final Context context)
    {
        // The id is read when the thread runs, not when this method is called.
        new Thread()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent();
                intent.setAction(ACTION_UNSUBSCRIBE);
                intent.putExtra(EXTRA_PODCAST, Podcast.this.id);
                context.sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * A podcast counts as a duplicate only when both title and artist match, using the getters
     * that treat null as "". An empty list always gives true.
     */
    public boolean isUnique(ArrayList<Podcast> podcasts)
    {
        for(Podcast podcast : podcasts)
        {
            if (podcast.getTitle().equals(this.getTitle()) && podcast.getArtist().equals(this.getArtist()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the artwork through the application context, sized down with override(500), and
     * uses submit() so nothing is drawn into a view. On failure the colours stay as they were. On
     * success both colour fields are replaced, and the podcast is saved and UpdatePodcasts is
     * triggered off the calling thread. Both listener methods return false, so Glide still
     * completes the request as usual.
     */
    public void updateColors(final Context context)
    {
        Cat.d("starting loading image for colors");
        final Podcast podcast = this;
        Glide.with(App.getAppContext()).load(this.fullImage)
                .apply(new RequestOptions()
                        .override(500))
                .listener(new RequestListener<Drawable>()
                {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Cat.d("Couldn't load colors");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        Cat.d("Got updated colors");
                        MediaNotificationProcessor mediaNotificationProcessor = new MediaNotificationProcessor(context, resource);
                        // The background colour becomes the primary theme colour.
                        Podcast.this.primaryColor = mediaNotificationProcessor.getBackgroundColor();
                        // The accent is stored as extracted; getAccentColor applies the 0.65 alpha.
                        Podcast.this.accentColor = mediaNotificationProcessor.getPrimaryTextColor();

                        // Saving and broadcasting run on a new thread so that storage work stays
                        // off Glide's callback thread.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                new StorageUtil(context).addPodcast(podcast);
                                UpdateHelper.UpdatePodcasts(context, null);
                            }
                        }.start();

                        return false;
                    }
                }).submit();
    }

    /**
     * Fetches the feed on the caller's thread and returns silently when the ConnectivityManager is
     * missing or no network is connected. Only URL and feed parse errors, plus any
     * NullPointerException inside the inner block, are caught; in those cases the later steps are
     * skipped.
     */
    public void updateEpisodes(Context context)
    {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(connMgr != null)
        {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return;
            }

            try
            {
                PodcastFeed podFeed = new PodcastFeed(new URL(this.podcastFeed));

                Cat.d("Loading feed " + this.podcastFeed);

                try
                {
                    List<EpisodeFeed> episodeFeeds = podFeed.getEpisodes();
                    if(episodeFeeds != null)
                    {
                        Cat.d("Got "+episodeFeeds.size() + " episode feeds");
                    }

                    // Podcast declares no equals, so this matches only when load returns this same
                    // instance. In that case the stored list becomes this.episodes before new
                    // entries are merged in.
                    ArrayList<Podcast> podcasts = new StorageUtil(context).load();
                    for(Podcast podcast : podcasts)
                    {
                        if(podcast.equals(this))
                        {
                            this.episodes = podcast.getEpisodesUnsorted();
                        }
                    }


                    boolean markPlayed = false;
                    if(episodes != null && episodeFeeds != null)
                    {
                        // An empty list at this point marks the first fetch. Every episode added
                        // in that pass is marked played, so for example 20 feed entries added to
                        // an empty list leave getUnplayedCount at 0.
                        markPlayed = this.episodes.isEmpty();

                        for(int i = 0; i < episodeFeeds.size(); i++)
                        {
                            Episode episode = Episode.createEpisodeFromFeed(context, episodeFeeds.get(i), this);
                            if (episode != null)
                            {
                                Cat.d("Got episode "+episode.getTitle());
                                // Each episode that passes the check is both appended in memory
                                // and saved on its own through addEpisode, so storage stays in
                                // step with the list.
                                if(Episode.IsUnique(episodes, episode))
                                {
                                    Cat.d("Episode " + episode.getTitle() + " is unique");
                                    if (markPlayed)
                                        episode.initPlayed(true);

                                    episodes.add(episode);
                                    new StorageUtil(context).addEpisode(this, episode);
                                }
                            }
                        }
                    }

                    boolean notifyUpdate = false;

                    // A feed with no image or no iTunes info throws NullPointerException here.
                    // That exception is caught below, which skips saving and the colour update for
                    // this call.
                    String fullImage = podFeed.getImageURL().toString();
                    String artist = podFeed.getITunesInfo().getAuthor();

                    if (artist != null && !artist.equals(this.artist))
                    {
                        this.artist = artist;
                        notifyUpdate = true;
                    }

                    // fullImage here is the string from the feed URL and is never null, so calling
                    // equals on it is safe even when the stored value is null.
                    if (!fullImage.equals(this.fullImage))
                    {
                        this.fullImage = fullImage;
                        notifyUpdate = true;
                    }

                    Cat.d("Image url is " + this.fullImage);

                    if (notifyUpdate)
                    {
                        new StorageUtil(context).addPodcast(this);
                        UpdateHelper.UpdatePodcasts(context, null);
                    }

                    final Podcast podcast = this;
                    // updateColors is posted to the main looper, so it runs after this method has
                    // returned.
                    new Handler(Looper.getMainLooper()).post(() -> podcast.updateColors(context));

                } catch (NullPointerException ne)
                {
                    ne.printStackTrace();
                }

            }
            catch(MalformedURLException | InvalidFeedException | MalformedFeedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses a feed off the main thread and shows the outcome in the UI. doInBackground returns
     * "got podcast" on success, an exception message on a feed error, and null when the context is
     * gone or there is no network. onPostExecute uses that string to choose between the subscribed
     * and failed UI.
     */
    public static class XmlTask extends AsyncTask<String, String, String>
    {

        /**
         * Weak references let the Activity and its views be collected while the task is still
         * running; each one is checked after get().
         */
        private WeakReference<ProgressBar> progressBarWeakReference;
        private WeakReference<ImageView> addButtonWeakReference;
        private WeakReference<Context> contextWeakReference;
        private WeakReference<Dialog> progressDialogWeakReference;
        private Podcast podcast;
        private boolean markAllPlayed;
        private PodcastFeed podcastFeed;
        /**
         * When the task is built by loadEpisodes this is the podcast's own list, so additions here
         * show up in the podcast.
         */
        private ArrayList<Episode> episodes;

        // dismisses the given progress dialog once the feed has been loaded
        public XmlTask(Context context, Podcast podcast, Dialog progressDialog)
        {
            // markAllPlayed stays false and episodes stays null, so doInBackground works on a new
            // list that is not attached to the podcast. The progress bar reference is also null,
            // so onPostExecute skips the subscribe-button steps.
            super();
            this.progressDialogWeakReference = new WeakReference<>(progressDialog);
            this.podcast = podcast;
            this.contextWeakReference = new WeakReference<>(context);
        }

        private XmlTask(Context context, Podcast podcast, boolean markAllPlayed, ImageView addButton, ProgressBar progressBar, ArrayList<Episode> episodes)
        {
            // Used only through loadEpisodes, which supplies the button and progress bar that
            // onPostExecute switches over.
            super();

            this.contextWeakReference = new WeakReference<>(context);
            this.podcast = podcast;
            this.markAllPlayed = markAllPlayed;
            this.addButtonWeakReference = new WeakReference<>(addButton);
            this.progressBarWeakReference = new WeakReference<>(progressBar);
            this.episodes = episodes;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... feeds)
        {
            // A collected context ends the task with null, which onPostExecute handles as a
            // failure.
            Context context = this.contextWeakReference.get();
            if(context == null)
            {
                return null;
            }

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connMgr != null)
            {
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnected()) {
                    return null;
                }
                try
                {
                    Cat.d("Feed URL: " + feeds[0]);
                    // Only feeds[0] is read; loadEpisodes passes the podcast's own feed URL.
                    this.podcastFeed = new PodcastFeed(new URL(feeds[0]));

                    // the stored artist and image, to tell below whether the feed changed them
                    String storedArtist = this.podcast.artist;
                    String storedImage = this.podcast.fullImage;

                    //fill podcast
                    this.podcast.title = this.podcastFeed.getTitle();
                    // Title and artist are replaced by feed values at once, and the author may be
                    // null. A title change alone does not set notifyUpdate.
                    this.podcast.artist = this.podcastFeed.getITunesInfo().getAuthor();
                    try
                    {
                        // A missing feed image becomes "" so the equals check against the stored
                        // image below cannot throw.
                        this.podcast.fullImage = podcastFeed.getImageURL().toString();
                    }
                    catch(NullPointerException ne)
                    {
                        ne.printStackTrace();
                        this.podcast.fullImage = "";
                    }

                    List<EpisodeFeed> episodeFeeds = podcastFeed.getEpisodes();

                    // Reached through the dialog constructor; the episodes collected then stay in
                    // this task.
                    if(this.episodes == null)
                    {
                        this.episodes = new ArrayList<>();
                    }

                    boolean notifyUpdate = false;

                    if(episodeFeeds != null && !episodeFeeds.isEmpty())
                    {
                        Cat.d("Episode feeds size " + episodeFeeds.size());

                        for (int i = 0; i < episodeFeeds.size(); i++)
                        {
                            Episode episode = Episode.createEpisodeFromFeed(context, episodeFeeds.get(i), this.podcast);
                            if(episode != null)
                            {
                                // setPlayed is applied before the uniqueness check, so it also
                                // runs for episodes that end up not being added.
                                if (this.markAllPlayed)
                                    episode.setPlayed(context, true);

                                // Only episodes that IsUnique accepts are appended, so entries
                                // already in the list are not added again.
                                if(Episode.IsUnique(this.episodes, episode))
                                {
                                    this.episodes.add(episode);
                                }
                            }
                            else
                            {
                                Cat.e("Couldn't load episode");
                            }
                        }
                    }
                    else
                    {
                        Cat.d("Episodes feed contains no episodes");
                    }

                    // These read back the feed values written above, so the assignments inside the
                    // branches below write the same values again.
                    String fullImage = this.podcast.fullImage;
                    String artist = this.podcast.artist;

                    // The artist counts as changed only when the feed supplies a non-null author
                    // that differs from the stored one.
                    if ((storedArtist == null && artist != null) || (artist != null && !artist.equals(storedArtist)))
                    {
                        this.podcast.artist = artist;
                        notifyUpdate = true;
                    }

                    // fullImage is never null at this point; it holds either the feed image string
                    // or "".
                    if (!fullImage.equals(storedImage))
                    {
                        this.podcast.fullImage = fullImage;
                        notifyUpdate = true;
                    }

                    // This is the only storage write in this task. Added episodes reach storage
                    // later, for example when updateColors saves the podcast after onPostExecute
                    // starts it.
                    if (notifyUpdate)
                    {
                        new StorageUtil(context).addPodcast(this.podcast);
                        UpdateHelper.UpdatePodcasts(context, null);
                    }

                    return "got podcast";
                }
                catch(MalformedURLException | InvalidFeedException | MalformedFeedException e)
                {
                    e.printStackTrace();
                    // The message is returned so onPostExecute can show it in a Toast.
                    return e.getLocalizedMessage();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // Dismiss your progress dialog and do other UI operations here. Everything here will be on the UI thread.
            Context context = this.contextWeakReference.get();
            // Only the exact success string counts as success. A null result, an error message, or
            // a collected context all take the failure branch.
            if(result != null && result.equals("got podcast") && context != null)
            {
                // call to update colors while you're loading episodes
                this.podcast.updateColors(context);

                try
                {
                    Cat.d("Added Episodes");
                    // This is null for tasks built with the dialog constructor, so only the dialog
                    // is handled for them.
                    if (this.progressBarWeakReference != null)
                    {
                        ProgressBar progressBar = this.progressBarWeakReference.get();
                        ImageView addButton = this.addButtonWeakReference.get();
                        // The subscription is announced only when both views still exist, so a
                        // closed screen skips DataListenerService.SendSubscription and the Toast.
                        if(progressBar != null && addButton != null)
                        {
                            Cat.d("Added Episodes with progress");
                            progressBar.setVisibility(View.INVISIBLE);
                            addButton.setImageDrawable(context.getDrawable(R.drawable.ic_remove_circle_outline_white_32dp));
                            addButton.setVisibility(View.VISIBLE);

                            DataListenerService.SendSubscription(context, this.podcast);
                            // BadTokenException is caught here so a Toast shown after the window
                            // is gone does not crash the task.
                            try {
                                Toast.makeText(context, R.string.subscribed, Toast.LENGTH_SHORT).show();
                            }
                            catch (WindowManager.BadTokenException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if(this.progressDialogWeakReference != null)
                    {
                        Cat.d("Progress dialog is available");
                        Dialog progressDialog = progressDialogWeakReference.get();
                        if(progressDialog != null)
                        {
                            progressDialog.dismiss();
                            Cat.d("Dismissed progress dialog");
                        }
                    }
                }
                catch (ClassCastException cce)
                {
                    Cat.d("Episodes loaded from service.");
                }
            }
            else
            {
                // Puts the add icon back and shows the failure text. The Toast is shown only while
                // a context is still available.
                if(this.progressBarWeakReference != null)
                {
                    ProgressBar progressBar = progressBarWeakReference.get();
                    if(progressBar != null)
                    {
                        ImageView addButton = this.addButtonWeakReference.get();
                        progressBar.setVisibility(View.INVISIBLE);
                        addButton.setVisibility(View.VISIBLE);
                        if(context != null)
                        {
                            addButton.setImageDrawable(context.getDrawable(R.drawable.ic_add_circle_outline_white_32dp));
                            Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * On a successful image load, it extracts both colours from the drawable on a new thread and
     * saves the given podcast. Returning false lets Glide still pass the image to its target.
     */
    private class NavListener implements RequestListener<Drawable>
    {
        private Podcast podcast;

        private NavListener(Podcast podcast)
        {
            this.podcast = podcast;
        }

        @Override
        public boolean onResourceReady(final Drawable resource, Object model, final Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    MediaNotificationProcessor mediaNotificationProcessor = new MediaNotificationProcessor(App.getAppContext(), resource);
                    // The colours are written from the worker thread straight into the podcast
                    // object that was passed in.
                    podcast.primaryColor = mediaNotificationProcessor.getBackgroundColor();
                    podcast.accentColor = mediaNotificationProcessor.getPrimaryTextColor();

                    StorageUtil storageUtil = new StorageUtil(App.getAppContext());
                    storageUtil.addPodcast(podcast);
                }
            };

            thread.start();

            return false;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource)
        {
            return false;
        }
    }

    /**
     * Static so it holds no reference to a Podcast or Activity; the context is weak and the
     * podcast arrives as the execute argument.
     */
    private static class setAllPlayedTask extends AsyncTask<Podcast, Void, Void>
    {
        private WeakReference<Context> contextWeakReference;
        private boolean played;

        private setAllPlayedTask(Context context, boolean played)
        {
            this.contextWeakReference = new WeakReference<>(context);
            this.played = played;
        }

        @Override
        protected Void doInBackground(Podcast... podcasts)
        {
            Podcast podcast = podcasts[0];
            Context context = contextWeakReference.get();

            // Nothing is changed or saved when the context has already been collected.
            if(podcast == null || context == null)
            {
                return null;
            }

            ArrayList<Episode> episodes = podcast.getEpisodesUnsorted();
            if(episodes != null)
            {
                for (Episode episode : episodes)
                {
                    // initPlayed sets the flag on each episode before the optional delete and the
                    // sync message for that episode.
                    episode.initPlayed(played);

                    // Downloaded episodes, those with a non-null URI, are deleted only when
                    // marking them played and the auto-delete setting is on.
                    if (played && SettingsUtil.GetAutoDelete(context) && episode.getUri() != null)
                        episode.delete(context);

                    DataListenerService.SendUpdatePlayed(context, episode);
                }
            }

            StorageUtil storageUtil = new StorageUtil(context);
            // The whole podcast is saved once after the loop, not once per episode.
            storageUtil.addPodcast(podcast);

            if(episodes != null && episodes.size() > 0)
            {
                // Passes the first episode of the unsorted list as a representative, or null when
                // there are no episodes.
                UpdateHelper.UpdatePodcasts(context, episodes.get(0));
            }
            else
            {
                UpdateHelper.UpdatePodcasts(context, null);
            }

            return null;
        }
    }
}
