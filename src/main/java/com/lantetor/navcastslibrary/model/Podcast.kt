/*
 * Represents one subscribed podcast: its feed URL, display text, artwork URLs, extracted colors
 * and an in-memory episode list, and drives fetching, merging and saving that data. Feed refreshes
 * parse the feed and merge the parsed episodes into the in-memory list by matching them against
 * existing ones. They then write the podcast and its episodes through StorageUtil and have
 * UpdateHelper announce the change; updateColors saves again once artwork colors are extracted.
 * Nearly all storage and network work runs on new threads or an AsyncTask, so the
 * OnEpisodesLoaded, OnUnPlayed and EpisodesLoadedListener callbacks arrive off the main thread,
 * and the episodes list is written from those threads. The image helpers render artwork through
 * Glide, with a letter tile built from the title and colors standing in until an image loads.
 */
package com.lantetor.navcastslibrary.model

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.example.navcastslibrary.R
import com.kabouzeid.appthemehelper.util.ColorUtil
import com.lantetor.navcastslibrary.App
import com.lantetor.navcastslibrary.exceptions.InvalidFeedException
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException
import com.lantetor.navcastslibrary.services.DataListenerService
import com.lantetor.navcastslibrary.utils.IDHelper
import com.lantetor.navcastslibrary.utils.RequestHelper
import com.lantetor.navcastslibrary.utils.SettingsUtil
import com.lantetor.navcastslibrary.utils.StorageUtil
import com.lantetor.navcastslibrary.utils.UpdateHelper
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL
import java.util.ConcurrentModificationException
import mkaflowski.mediastylepalette.MediaNotificationProcessor
import net.vrallev.android.cat.Cat
import org.json.JSONException

class Podcast {
    /** @return the id */
    val id: Int
    /**
     * Nullable, but getTitle maps null to an empty string; every feed load overwrites it with the
     * feed's title.
     */
    private var title: String? = null
    private var artist: String? = null
    /** @return the description */
    var description: String? = null
        private set
    private var loaded: Boolean = false
    /**
     * Feed address as text, parsed with URL() on each load; the private setter means only this
     * class changes it.
     */
    var podcastFeed: String
        private set
    /**
     * The small and medium image URLs are read only by largestImage, as fallbacks after fullImage.
     */
    private var smallImage: String? = null
    private var mediumImage: String? = null
    var fullImage: String? = null
        private set
    /**
     * One shared list: getEpisodes replaces it with stored episodes, and the loaders append to it;
     * XmlTask receives this same object, not a copy.
     */
    private var episodes: ArrayList<Episode>? = null
    /**
     * 0 counts as "no extracted color" in getPrimaryColor and getAccentColor, which then use the
     * defaults that the first constructor also sets.
     */
    private var primaryColor: Int = 0
    private var accentColor: Int = 0
    var autoDownload: Boolean = false


    /** @return the largest URL */
    private val largestImage: String?
        get() = if (fullImage != null)
            /**
             * Only null moves on to the next candidate, so an empty fullImage, which the first
             * constructor sets, is still returned ahead of a non-empty mediumImage.
             */
            fullImage
        else if (mediumImage != null)
            mediumImage
        else if (smallImage != null)
            smallImage
        else null

    /** @return the builder */
    private val builder: TextDrawable.IShapeBuilder
        get() = TextDrawable.builder().beginConfig().width(80).height(80).textColor(accentColor).endConfig()

    /** @return the first letter */
    private val firstLetter: String
        get() = if (title != null && !title!!.isEmpty()) title!!.substring(0, 1) else "U"

    /** @return the title */
    fun getTitle(): String {
        // A null title reads as empty, so callers and isUnique never see null from this getter.
        return title ?: ""
    }

    /** @return the artist */
    fun getArtist(): String {
        return artist ?: ""
    }

    /**
     * Downloads fullImage at most 500 px, sized by override, and derives colors from it. The
     * background color becomes primaryColor and the primary text color becomes accentColor, to which
     * getAccentColor applies the 0.65 alpha. Nothing changes if the load fails.
     */
    fun updateColors(context: Context) {
        // The request is tied to the application context, so it is not cancelled when a screen
        // closes; submit() starts it with no view target, and the listener does all the work.
        Cat.d("starting loading image for colors")
        val podcast = this
        Glide.with(App.getAppContext())
                .load(fullImage)
                .apply(RequestOptions().override(500))
                .listener(object : RequestListener<Drawable> {
                    // Returning false leaves failure handling to Glide; the stored colors stay as
                    // they were.
                    override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                        Cat.d("Couldn't load colors")
                        return false
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        Cat.d("Got updated colors")
                        // Both colors come from MediaNotificationProcessor's analysis of the
                        // decoded drawable and are written to this object straight away, before
                        // the save.
                        val processor = MediaNotificationProcessor(context, resource)
                        podcast.primaryColor = processor.backgroundColor
                        podcast.accentColor = processor.primaryTextColor

                        // Saving and announcing the change run on a new thread, not in the Glide
                        // callback; the save writes the whole podcast, not just the colors.
                        object : Thread() {
                            override fun run() {
                                StorageUtil(context).updatePodcast(podcast)
                                UpdateHelper.UpdatePodcasts(context, null)
                            }
                        }.start()
                        return false
                    }

                }).submit()
    }

    /**
     * Builds a podcast known only by title and feed URL: a fresh id from IDHelper, empty text and
     * image fields, an empty episode list, and the same default colors the color getters fall back
     * to.
     */
    constructor(title: String, feedUrl: String) {
        this.id = IDHelper.getUniqueID()
        this.title = title
        this.artist = ""
        this.description = ""
        this.smallImage = ""
        this.mediumImage = ""
        this.fullImage = ""
        this.podcastFeed = feedUrl
        this.episodes = ArrayList()
        this.primaryColor = Color.parseColor("#261a15")
        this.accentColor = Color.parseColor("#ffdf80")
        this.autoDownload = false
    }

    /**
     * Takes every field as given, with no checks; the episodes argument is kept as the same list
     * object, so later merges write into the caller's list.
     */
    constructor(id: Int, title: String, artist: String, description: String, smallImage: String, mediumImage: String, fullImage: String, podcastFeed: String, episodes: ArrayList<Episode>, primaryColor: Int, accentColor: Int, autoDownload: Boolean) {
        this.id = id
        this.title = title
        this.artist = artist
        this.description = description
        this.smallImage = smallImage
        this.mediumImage = mediumImage
        this.fullImage = fullImage
        this.podcastFeed = podcastFeed
        this.episodes = episodes
        this.primaryColor = primaryColor
        this.accentColor = accentColor
        this.autoDownload = autoDownload
    }

    /** @return the episodes held in memory, in the order they were added */
    fun getEpisodesUnsorted() = episodes

    /** @return the episodes
     */
    fun getEpisodes(onEpisodesLoaded: OnEpisodesLoaded) {
        // Replaces the in-memory list with the stored unplayed episodes followed by the stored
        // played ones. The callback runs on this worker thread and receives the very list that
        // episodes now holds.
        object : Thread() {
            override fun run() {
                episodes = StorageUtil(App.getAppContext()).loadUnPlayedEpisodesInPodcast(this@Podcast)
                episodes!!.addAll(StorageUtil(App.getAppContext()).loadPlayedEpisodesInPodcast(this@Podcast))
                onEpisodesLoaded.loaded(episodes)
            }
        }.start()
    }

    /**
     * Marks every stored episode of this podcast played or unplayed on a new thread; the in-memory
     * episodes list is not touched, so a later getEpisodes call is needed to see the new state.
     */
    fun setAllPlayed(markPlayed: Boolean, cloudSync: Boolean) {
        object : Thread() {
            override fun run() {
                // The sync message goes out before any local change is made.
                if (cloudSync)
                    DataListenerService.sendUpdatePlayedAll(this@Podcast, markPlayed)
                val episodes: ArrayList<Episode>
                // Only the episodes whose state must flip are loaded: unplayed ones when marking
                // played, played ones when clearing.
                if (markPlayed)
                    episodes = StorageUtil(App.getAppContext()).loadUnPlayedEpisodesInPodcast(this@Podcast)
                else
                    episodes = StorageUtil(App.getAppContext()).loadPlayedEpisodesInPodcast(this@Podcast)
                for (episode in episodes) {
                    episode.initPlayed(markPlayed)
                    // With autoDelete on, marking played also deletes the downloaded file of each
                    // episode that has a uri; clearing never deletes anything.
                    if (markPlayed && SettingsUtil.autoDelete) {
                        if (episode.uri != null) {
                            episode.delete(App.getAppContext())
                        }
                    }
                    // Each episode is saved on its own, and a single change announcement follows
                    // after the loop.
                    StorageUtil(App.getAppContext()).updateEpisode(episode)
                }
                UpdateHelper.UpdatePodcasts(App.getAppContext(), null)
            }
        }.start()
    }

    /**
     * Counts unplayed episodes from storage, not from the in-memory list; finished is called on
     * the worker thread.
     */
    fun getUnPlayedCount(onUnPlayed: OnUnPlayed) {
        object : Thread() {
            override fun run() {
                val count = StorageUtil(App.getAppContext()).loadUnPlayedCount(this@Podcast)
                onUnPlayed.finished(count)
            }
        }.start()
    }

    @JvmOverloads
    fun loadImageIntoView(imageView: ImageView, circleCrop: Boolean = true) {
        val context = imageView.context

        if (circleCrop) {
            // The tile shows the first character of the title, or U when the title is null or
            // empty, drawn in the raw accentColor on the raw primaryColor, without the
            // high-contrast or alpha rules of the getters. It serves as placeholder, as fallback
            // when largestImage is null, and as error image.
            val circle = builder.buildRound(firstLetter, primaryColor)

            Glide.with(context)
                    .load(largestImage)
                    .apply(RequestOptions().placeholder(circle).fallback(circle).error(circle).circleCrop())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        } else {
            // Same tile as a plain rectangle, with no crop applied to the loaded image.
            val rect = builder.buildRect(firstLetter, primaryColor)

            Glide.with(context)
                    .load(largestImage)
                    .apply(RequestOptions().placeholder(rect).fallback(rect).error(rect))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
        }
    }

    /**
     * Looks up artwork by title with an image search request on a new thread. If at least one item
     * comes back, the first item's link becomes fullImage, the podcast is saved, and colors are
     * extracted from the new image.
     */
    private fun tryForBaby() {
        Cat.d("Trying for baby")
        val t = Thread(Runnable {
            var searchString = "https://www.googleapis.com/customsearch/v1?key=" +
                    CUSTOM_SEARCH_KEY + "&cx=" + CUSTOM_SEARCH_ENGINE + "&searchType=image&q=" + this@Podcast.getTitle() +
                    "%20"

            Cat.d("Searching string $searchString")
            // A null response leaves images null, so nothing changes; a response without an items
            // key throws JSONException, which is only logged.
            val jsonSearchResult = RequestHelper.getJsonFromURL(searchString)
            Cat.d("Custom search result $jsonSearchResult")
            try {
                val images = jsonSearchResult?.getJSONArray("items")
                Cat.d("Got items $images")
                if (images != null) {
                    if (images.length() > 0) {
                        // Only the first result is used; if it has no link, getString throws a
                        // JSONException, which the catch below logs.
                        this@Podcast.fullImage = images.getJSONObject(0).getString("link")
                        StorageUtil(App.getAppContext()).updatePodcast(this@Podcast)
                        this@Podcast.updateColors(App.getAppContext())
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        })
        t.start()
    }

    /**
     * Unlike loadImageIntoView, this loads fullImage only, with no fallback to the smaller
     * artwork.
     */
    fun loadRoundedImageIntoView(imageView: ImageView) {
        val d = App.getAppContext().resources
        // Scales 10 by the horizontal dpi over the 160 dpi baseline: at an xdpi of 320 the tile's
        // corner radius is round(10 * 2.0) = 20 px. The value comes from the application's
        // resources, not the view's.
        val px = Math.round(10 * (d.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))

        val context = imageView.context
        val roundRect = builder.buildRoundRect(firstLetter, primaryColor, px)

        Glide.with(context)
                .load(fullImage)
                .apply(MyGlideExtension.roundedCorners(RequestOptions().placeholder(roundRect).fallback(roundRect).error(roundRect), context, 10))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
    }

    /**
     * Does nothing while episodes is null; otherwise XmlTask parses podcastFeed on AsyncTask's
     * shared pool and adds into this same list object.
     */
    fun loadEpisodes(context: Context, markAllPlayed: Boolean, addButton: ImageView?, progressBar: ProgressBar?) {
        if (episodes != null) {
            val xmlTask = XmlTask(context, this, markAllPlayed, addButton, progressBar, episodes!!)
            xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, podcastFeed)
        }
    }

    /**
     * newLoadEpisodes calls both methods from its worker thread, so any UI work in them must be
     * posted to the main thread.
     */
    interface EpisodesLoadedListener {
        fun onEpisodesLoaded()
        fun onEpisodeLoadFailed(message: String?)
    }

    /**
     * Reloads the feed on a new thread and merges new episodes into the in-memory list. It saves
     * the podcast with the whole list and then reports success; a malformed URL or feed reports
     * failure with the exception's message instead.
     */
    fun newLoadEpisodes(episodesLoadedListener: EpisodesLoadedListener, markAllPlayed: Boolean) {
        object : Thread() {
            override fun run() {
                var podcastFeedLocal: PodcastFeed

                try {

                    try {
                        // If the retry also throws, the exception reaches the outer catches and
                        // the listener gets onEpisodeLoadFailed.
                        podcastFeedLocal = PodcastFeed(URL(podcastFeed))
                    } catch (e: InvalidFeedException) {
                        // Retry through the podbean feed host
                        podcastFeedLocal = PodcastFeed(URL(podcastFeed.replace("http://", "http://feed.podbean.com/")))
                    }

                    // Title and artist are overwritten from the feed before any episodes are
                    // merged.
                    this@Podcast.title = podcastFeedLocal.title

                    this@Podcast.artist = podcastFeedLocal.iTunesInfo.author
                    try {
                        // If reading the image URL throws NullPointerException, fullImage becomes
                        // an empty string instead of failing the load.
                        fullImage = podcastFeedLocal.imageURL.toString()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        fullImage = ""
                    }

                    val episodeFeeds = podcastFeedLocal.episodes
                    if (episodes == null) {
                        episodes = ArrayList()
                    }
                    if (episodeFeeds != null && !episodeFeeds.isEmpty()) {
                        Cat.d("Episode feeds size " + episodeFeeds.size)
                        for (i in episodeFeeds.indices) {
                            val episode = Episode.createEpisodeFromFeed(App.getAppContext(), episodeFeeds[i], this@Podcast)
                            if (episode != null) {
                                // markAllPlayed is applied to every parsed episode before
                                // matching, but when a match already exists, only dateLong is
                                // copied onto the existing episode.
                                if (markAllPlayed) {
                                    episode.setPlayed(App.getAppContext(), true)
                                }
                                // A new episode joins the list here but is only stored by the
                                // addPodcast call further down; a matched episode is updated in
                                // storage at once.
                                val existingEpisode = Episode.findMatchingEpisode(episodes!!, episode)
                                if (existingEpisode == null) {
                                    episodes!!.add(episode)
                                } else {
                                    existingEpisode.dateLong = episode.dateLong
                                    StorageUtil(App.getAppContext()).updateEpisode(existingEpisode)
                                }
                            } else {
                                Cat.e("Couldn't load episode")
                            }
                        }
                    } else {
                        Cat.d("Episodes feed contains no episodes")
                    }
                    val image = podcastFeedLocal.imageURL?.toString() ?: ""
                    val author = podcastFeedLocal.iTunesInfo.author

                    // Reads as (artist null and author non-null) or (author non-null and different
                    // from artist), so any non-null author that differs replaces artist and a null
                    // author never clears it; for example, artist "" and author "X" gives artist
                    // "X".
                    if (artist == null && author != null || author != null && author != artist) {
                        artist = author
                    }

                    if (image != fullImage) {
                        fullImage = image
                    }

                    // The podcast and its whole merged list are written in one call, and success
                    // is reported only after that.
                    StorageUtil(App.getAppContext()).addPodcast(this@Podcast, episodes)

                    episodesLoadedListener.onEpisodesLoaded()

                } catch (e: MalformedURLException) {
                    // Only these three exception types report failure; any other exception ends
                    // the thread without calling either listener method.
                    e.printStackTrace()
                    episodesLoadedListener.onEpisodeLoadFailed(e.localizedMessage)
                } catch (e: InvalidFeedException) {
                    e.printStackTrace()
                    episodesLoadedListener.onEpisodeLoadFailed(e.localizedMessage)
                } catch (e: MalformedFeedException) {
                    e.printStackTrace()
                    episodesLoadedListener.onEpisodeLoadFailed(e.localizedMessage)
                }

            }
        }.start()
    }

    /**
     * Compares the raw fields, so a null title or artist matches only null. isUnique below
     * compares through the getters, where null and an empty string are equal, and returns the
     * opposite answer.
     */
    fun foundMatch(podcasts: ArrayList<Podcast>): Boolean {
        for (podcast: Podcast in podcasts) {
            if (podcast.title == this@Podcast.title)
                if (podcast.artist == this@Podcast.artist) {
                    return true
                }
        }
        return false
    }

    /**
     * Broadcasts ACTION_UNSUBSCRIBE with only this podcast's id under EXTRA_PODCAST; the broadcast
     * is sent from a new thread, so the method returns before it goes out.
     */
    fun sendUnsubscribe(context: Context) {
        object : Thread() {
            override fun run() {
                val podcastUpdate = Intent()
                podcastUpdate.setAction(ACTION_UNSUBSCRIBE)
                podcastUpdate.putExtra(EXTRA_PODCAST, this@Podcast.id)
                context.sendBroadcast(podcastUpdate)
            }
        }.start()
    }

    /**
     * Returns false as soon as any podcast in the list has the same title and artist, treating
     * null and empty as the same value; an empty list gives true.
     */
    fun isUnique(podcasts: ArrayList<Podcast>): Boolean {
        for (podcast in podcasts) {
            if (podcast.getTitle() == getTitle()) {
                if (podcast.getArtist() == getArtist()) {
                    return false
                }
            }
        }
        return true
    }

    fun getPrimaryColor(context: Context): Int {
        // High contrast overrides the stored colors entirely.
        if (SettingsUtil.highContrast) {
            return Color.BLACK
        } else {
            // A stored 0 means no extracted color, so it is replaced by the default even though 0
            // is also a valid fully transparent black.
            return if (primaryColor == 0)
                Color.parseColor("#261a15")
            else
                primaryColor
        }
    }

    /**
     * Stored accents get alpha 0.65, but the default used when the accent is 0 is returned opaque;
     * high contrast gives white at alpha 0.65.
     */
    fun getAccentColor(context: Context): Int {
        if (SettingsUtil.highContrast) {
            return ColorUtil.adjustAlpha(Color.WHITE, 0.65f)
        } else {
            return if (accentColor == 0)
                Color.parseColor("#ffdf80")
            else
                ColorUtil.adjustAlpha(accentColor, 0.65f)
        }
    }

    /**
     * True when the primary color's unweighted RGB sum is greater than that of the accent with its
     * alpha stripped; for example, in high contrast black (0) against white (765) gives false.
     */
    fun isLight(context: Context): Boolean {
        return luminance(this.getPrimaryColor(context)) > luminance(this.getStrippedAccent(context))
    }

    /**
     * Removes the alpha that getAccentColor adds, leaving an opaque color for comparison or
     * drawing.
     */
    fun getStrippedAccent(context: Context): Int {
        return ColorUtil.stripAlpha(this.getAccentColor(context))
    }

    fun episodesLoaded(): Boolean? {
        return loaded
    }

    /**
     * Parses the feed in the background for loadEpisodes: doInBackground merges into the shared
     * list, saves, and returns "got podcast" on success or an error message, and onPostExecute
     * updates the add button and progress bar on the main thread. The context and views are held
     * through weak references; the podcast and the list are held strongly.
     */
    class XmlTask(context: Context, podcast: Podcast, private val markAllPlayed: Boolean, addButton: ImageView?, progressBar: ProgressBar?, episodes: ArrayList<Episode>) : AsyncTask<String, String, String>() {


        private var podcastFeed: PodcastFeed? = null
        private var contextWeakReference: WeakReference<Context>? = null
        private var podcast: Podcast?
        private var episodes: ArrayList<Episode>?
        private var progressDialogWeakReference: WeakReference<Dialog>? = null
        private val addButtonWeakReference: WeakReference<ImageView>
        private val progressBarWeakReference: WeakReference<ProgressBar>


        init {
            this.podcast = podcast
            this.episodes = episodes
            this.contextWeakReference = WeakReference(context)
            this.addButtonWeakReference = WeakReference(addButton)
            this.progressBarWeakReference = WeakReference(progressBar)
        }

        override fun doInBackground(vararg urlStrings: String): String? {
            // If the context has already been collected, nothing is fetched and null is returned,
            // which onPostExecute handles as a failure.
            val context = contextWeakReference!!.get()
            if (context != null) {
                try {
                    Cat.d("Feed URL: " + urlStrings[0])

                    try {
                        podcastFeed = PodcastFeed(URL(urlStrings[0]))
                    } catch (e: InvalidFeedException) {
                        // Retry through the podbean feed host
                        podcastFeed = PodcastFeed(URL(urlStrings[0].replace("http://", "http://feed.podbean.com/")))
                    }
                    // Title, artist and fullImage each fall back to an empty string when the feed
                    // lacks the value.
                    if (podcast != null)
                        podcast?.title = podcastFeed?.title ?: ""
                    if (podcast != null)
                        podcast?.artist = podcastFeed?.iTunesInfo?.author ?: ""
                    try {
                        if (podcast != null)
                            podcast?.fullImage = podcastFeed?.imageURL?.toString() ?: ""
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                        podcast!!.fullImage = ""
                    }

                    val feeds = podcastFeed!!.episodes
                    if (episodes == null) {
                        episodes = ArrayList()
                    }
                    if (feeds != null && !feeds.isEmpty()) {
                        Cat.d("Episode feeds size " + feeds.size)
                        // Unlike newLoadEpisodes, a parsed episode that matches one already in the
                        // list is dropped without its date being copied over.
                        for (i in feeds.indices) {
                            val episode = Episode.createEpisodeFromFeed(context, feeds[i], podcast)
                            if (episode != null) {
                                if (markAllPlayed) {
                                    episode.setPlayed(context, true)
                                }
                                // A ConcurrentModificationException while matching or adding skips
                                // only that episode; the list is the same object the Podcast
                                // holds.
                                try {
                                    if (episodes != null && Episode.findMatchingEpisode(episodes!!, episode) == null) {
                                        episodes?.add(episode)
                                    }
                                } catch (ex: ConcurrentModificationException) {
                                    ex.printStackTrace()
                                }

                            } else {
                                Cat.e("Couldn't load episode")
                            }
                        }
                    } else {
                        Cat.d("Episodes feed contains no episodes")
                    }

                    val image = podcastFeed?.imageURL?.toString() ?: ""
                    val author = podcastFeed?.iTunesInfo?.author ?: ""
                    if (podcast?.artist == null && podcast != null) {
                        podcast?.artist = author
                    }

                    if (image != podcast?.fullImage && podcast != null) {
                        podcast?.fullImage = image
                    }

                    // Saves the podcast and the whole list; the returned text must stay equal to
                    // the string onPostExecute checks for.
                    StorageUtil(context).addPodcast(podcast, episodes)
                    return "got podcast"
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                    return e.localizedMessage
                } catch (e: InvalidFeedException) {
                    e.printStackTrace()
                    return e.localizedMessage
                } catch (e: MalformedFeedException) {
                    e.printStackTrace()
                    return e.localizedMessage
                }

            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground, with s being the success marker, an error
         * message, or null.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)


            if (s != null && s == "got podcast") {
                // Color extraction starts first, and its own save happens later, when the image
                // arrives, separately from the save at the end of this method.
                podcast?.updateColors(App.getAppContext())
                try {
                    Cat.d("Added Episodes")
                    val progressBar = progressBarWeakReference.get()
                    val addButton = addButtonWeakReference.get()
                    // The subscribed-state UI, the subscription sync and the toast all require
                    // both views to still be alive; a load whose views are gone still gets saved.
                    if (progressBar != null && addButton != null) {
                        Cat.d("Added Episodes with progress")
                        progressBar.visibility = View.INVISIBLE
                        addButton.setImageDrawable(App.getAppContext().getDrawable(R.drawable.ic_remove_circle_outline_white_32dp))
                        addButton.visibility = View.VISIBLE
                        podcast?.let { DataListenerService.sendSubscription(App.getAppContext(), it) }
                        try {
                            Toast.makeText(App.getAppContext(), R.string.subscribed, Toast.LENGTH_SHORT).show()
                        } catch (ex: WindowManager.BadTokenException) {
                            ex.printStackTrace()
                        }

                    }
                    // This reference is read only here; when it or its dialog is null, the
                    // dismissal is skipped.
                    if (progressDialogWeakReference != null) {
                        Cat.d("Progress dialog is available")
                        val progressDialog = progressDialogWeakReference!!.get()
                        if (progressDialog != null) {
                            progressDialog.dismiss()
                            Cat.d("Dismissed progress dialog")
                        }
                    }
                } catch (ex: ClassCastException) {
                    Cat.d("Episodes loaded from service.")
                }

            } else {
                // The failure path touches views and shows the message only while the progress bar
                // is still alive, and it restores the add icon.
                val progressBar = progressBarWeakReference.get()
                if (progressBar != null) {
                    val addButton = addButtonWeakReference.get()
                    progressBar.visibility = View.INVISIBLE
                    if (addButton != null) {
                        addButton.visibility = View.VISIBLE
                    }
                    addButton?.setImageDrawable(App.getAppContext().getDrawable(R.drawable.ic_add_circle_outline_white_32dp))
                    Toast.makeText(App.getAppContext(), s, Toast.LENGTH_LONG).show()
                }
            }
            // Runs after both outcomes, so the podcast is saved and a change is announced even
            // after a failed parse.
            object : Thread() {
                override fun run() {
                    StorageUtil(App.getAppContext()).updatePodcast(podcast)
                    UpdateHelper.UpdatePodcasts(App.getAppContext(), null)
                }
            }.start()
        }
    }

    /**
     * finished receives the stored unplayed count on getUnPlayedCount's worker thread.
     */
    interface OnUnPlayed {
        fun finished(count: Int)
    }

    /**
     * loaded receives the same list object that the podcast's episodes field now refers to.
     */
    interface OnEpisodesLoaded {
        fun loaded(tempEpisodes: ArrayList<Episode>?)
    }

    /**
     * Refreshes a podcast that is already stored. It parses the feed on the calling thread, which
     * blocks on network I/O, then reloads the stored episodes through getEpisodes and merges in
     * that callback on the worker thread. Unlike the other loaders, it has no retry through
     * another host and stores each new episode at once with addEpisode.
     */
    fun updateEpisodes(context: Context) {
        val podcast = this
        try {
            // The catches at the end cover only this parse and the setup; anything thrown inside
            // the callback happens on the getEpisodes thread.
            val podcastFeedLocal = PodcastFeed(URL(podcastFeed))
            Cat.d("Loading feed $podcastFeed")
            val episodeFeeds = podcastFeedLocal.episodes
            if (episodeFeeds != null) {
                Cat.d("Got " + episodeFeeds.size + " episode feeds")
                this.getEpisodes(object : Podcast.OnEpisodesLoaded {
                    override fun loaded(tempEpisodes: ArrayList<Episode>?) {
                        Cat.d("Loaded " + tempEpisodes?.size + " existing episodes")
                        episodes = tempEpisodes
                        // When storage held no episodes, every new episode is marked played before
                        // it is stored, so a first import stores the whole back catalog as played;
                        // otherwise new episodes keep their parsed state.
                        val firstAdd = episodes!!.isEmpty()
                        for (i in episodeFeeds.indices) {
                            val episode = Episode.createEpisodeFromFeed(context, episodeFeeds[i], this@Podcast)
                            if (episode != null) {
                                Cat.d("Got episode " + episode.title)
                                val existingEpisode = Episode.findMatchingEpisode(episodes!!, episode)
                                if (existingEpisode == null) {
                                    Cat.d("Episode " + episode.title + " is unique so adding")
                                    if (firstAdd) {
                                        episode.initPlayed(true)
                                    }
                                    StorageUtil(App.getAppContext()).addEpisode(this@Podcast, episode)
                                    episodes?.add(episode)
                                } else {
                                    // Only dateLong is copied onto an existing match, and the
                                    // match is saved right away.
                                    existingEpisode.dateLong = episode.dateLong
                                    StorageUtil(App.getAppContext()).updateEpisode(existingEpisode)
                                }
                            }
                        }
                        val image: String
                        var updatePodcast = false
                        try {
                            image = podcastFeedLocal.imageURL.toString()
                            val author = podcastFeedLocal.iTunesInfo.author
                            // Artist and image are compared separately; the podcast is rewritten
                            // and a change announced only if either one differs, so an unchanged
                            // author and image mean no addPodcast call.
                            if (author != artist) {
                                artist = author
                                updatePodcast = true
                            }

                            if (image != fullImage) {
                                fullImage = image
                                updatePodcast = true
                            }

                            if (updatePodcast) {
                                StorageUtil(context).addPodcast(podcast, tempEpisodes)
                                UpdateHelper.UpdatePodcasts(context, null)
                            }
                        } catch (e: MalformedURLException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }

                        // Color extraction is started on the main looper, after the merge has
                        // finished.
                        Handler(Looper.getMainLooper()).post({ podcast.updateColors(context) })
                    }
                })
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        } catch (e: InvalidFeedException) {
            e.printStackTrace()
        } catch (e: MalformedFeedException) {
            e.printStackTrace()
        }

    }

    companion object {
        /**
         * Intent action and extra keys; sendUnsubscribe uses ACTION_UNSUBSCRIBE with the podcast
         * id under EXTRA_PODCAST.
         */
        const val ACTION_UPDATE = "com.lantetor.navcasts.broadcast_podcast_update"
        const val ACTION_UNSUBSCRIBE = "com.lantetor.navcasts.broadcast_podcast_unsubscribe"
        const val EXTRA_PODCAST = "com.lantetor.navcasts.extra_podcast"

        /**
         * Plain sum of red, green and blue, from 0 for black to 765 for white, with no perceptual
         * weighting; isLight uses it only to compare two colors.
         */
        private fun luminance(color: Int): Float {
            return (Color.red(color) + Color.green(color) + Color.blue(color)).toFloat()
        }
        const val CUSTOM_SEARCH_ENGINE = "YOUR_CUSTOM_SEARCH_ENGINE_ID"
        const val CUSTOM_SEARCH_KEY = "YOUR_CUSTOM_SEARCH_API_KEY"
    }
}
