package com.lantetor.navcastslibrary.model;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.kabouzeid.appthemehelper.util.ColorUtil;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.exceptions.DateFormatException;
import com.lantetor.navcastslibrary.services.DataListenerService;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.vrallev.android.cat.Cat;

/**
 * One episode of a podcast. The episode row links to its podcast only through the podcast column,
 * so the episode carries the podcast's title, image and colours as copies, and getPodcast reads
 * the podcast from the database when it is needed.
 */
public class Episode implements Parcelable {
    /**
     * -1 until the episode is stored; StorageUtil inserts an episode with this id and updates
     * any other.
     */
    private int id = -1;
    private String title;
    private String podcastTitle;
    private String smallImage;
    private String description;
    private String url;
    /**
     * Path of the downloaded file, "" when there is none.
     */
    private String uri;
    /**
     * The publication date as epoch milliseconds in text, the form the date column holds.
     */
    private String date;
    private long dateLong;
    private int primaryColor;
    private int accentColor;
    private long currentPosition;
    /**
     * Length in milliseconds, as far as the feed tells it; 0 when unknown.
     */
    private long duration;
    private boolean played;
    /**
     * 0 not downloaded, 1 downloading, 3 failed, 4 downloaded.
     */
    private int downloadStatus;
    private int downloadId;

    public interface OnPodcastLoaded {
        void onLoaded(Podcast podcast);
    }

    public Episode(String title, String podcastTitle, String smallImage, String description, String url, String uri, String date, int primaryColor, int accentColor) {
        this.title = title;
        this.podcastTitle = podcastTitle;
        this.smallImage = smallImage;
        this.description = description;
        this.url = url;
        this.uri = uri;
        this.date = date;
        this.dateLong = parseDate(date);
        this.primaryColor = primaryColor;
        this.accentColor = accentColor;
    }

    /**
     * Builds an unstored episode from a feed item, with the podcast's title, image and colours. The
     * item's own image is used only when the podcast has none. Returns null for an item without
     * audio or without a readable date.
     */
    public static Episode createEpisodeFromFeed(Context context, EpisodeFeed episodeFeed, Podcast podcast) {
        try {
            URL enclosure = episodeFeed.getEnclosureURL();
            if (enclosure == null) {
                return null;
            }
            String date = Long.toString(episodeFeed.getPubDate().getTime());

            String podcastTitle = "";
            String image = null;
            int primary = 0;
            int accent = 0;
            if (podcast != null) {
                podcastTitle = podcast.getTitle();
                image = podcast.getFullImage();
                primary = podcast.getPrimaryColor(context);
                accent = podcast.getAccentColor(context);
            }
            if (image == null || image.isEmpty()) {
                image = episodeFeed.getITunesInfo().getImageString();
            }

            Episode episode = new Episode(episodeFeed.getTitle(), podcastTitle, image, episodeFeed.getDescription(), enclosure.toString(), "", date, primary, accent);
            episode.duration = episodeFeed.getDuration();
            return episode;
        } catch (MalformedURLException | DateFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two episodes match when they have the same url, the url the watch and the downloads also
     * know an episode by.
     */
    private boolean matches(Episode episode) {
        return episode != null && url != null && url.equals(episode.url);
    }

    /**
     * The first episode of the list that matches the given one, or null.
     */
    public static Episode findMatchingEpisode(ArrayList<Episode> episodes, Episode episode) {
        if (episode == null) {
            return null;
        }
        for (Episode e : episodes) {
            if (episode.matches(e)) {
                return e;
            }
        }
        return null;
    }

    public static boolean IsUnique(ArrayList<Episode> episodes, Episode episode) {
        return findMatchingEpisode(episodes, episode) == null;
    }

    /**
     * The library's own copy of the episode, looked up in its podcasts' episode lists, or null.
     */
    public static Episode GetMatchingEpisodeFromLibrary(Episode episode, PodcastLibrary podcastLibrary) {
        for (Podcast podcast : podcastLibrary.getPodcasts()) {
            ArrayList<Episode> episodes = podcast.getEpisodesUnsorted();
            if (episodes != null) {
                Episode match = findMatchingEpisode(episodes, episode);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Reads the podcast of a stored episode on a new thread and hands it over on that thread.
     * Nothing is called back when the episode or its podcast is not stored.
     */
    public void getPodcast(final OnPodcastLoaded onPodcastLoaded) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Podcast podcast = null;
                Cursor episodes = App.getDatabase().getEpisode(id);
                if (episodes.moveToFirst()) {
                    Cursor podcasts = App.getDatabase().getPodcast(episodes.getInt(episodes.getColumnIndex("podcast")));
                    if (podcasts.moveToFirst()) {
                        String image = textOrEmpty(podcasts, "small_image");
                        podcast = new Podcast(podcasts.getInt(podcasts.getColumnIndex("_id")),
                                textOrEmpty(podcasts, "name"), textOrEmpty(podcasts, "artist"),
                                textOrEmpty(podcasts, "description"), image, image, image,
                                textOrEmpty(podcasts, "feed"), new ArrayList<Episode>(),
                                podcasts.getInt(podcasts.getColumnIndex("primary_color")),
                                podcasts.getInt(podcasts.getColumnIndex("accent_color")),
                                podcasts.getInt(podcasts.getColumnIndex("auto_download")) != 0);
                    }
                    podcasts.close();
                }
                episodes.close();
                if (podcast != null) {
                    onPodcastLoaded.onLoaded(podcast);
                } else {
                    Cat.d("No stored podcast for episode " + id);
                }
            }
        }).start();
    }

    /**
     * Podcast takes no null text, while a column may hold NULL.
     */
    private static String textOrEmpty(Cursor cursor, String column) {
        String text = cursor.getString(cursor.getColumnIndex(column));
        return text != null ? text : "";
    }

    /**
     * Sets played without any side effect, for episodes being built or changed in bulk.
     */
    public void initPlayed(boolean played) {
        this.played = played;
    }

    /**
     * Sets played. Marking played with auto delete on deletes the downloaded file. With a context,
     * a stored episode is also written, the podcasts are told to update and the change is sent to
     * the watch; callers that pass no context store the episode themselves.
     */
    public void setPlayed(Context context, boolean played) {
        initPlayed(played);
        if (played && SettingsUtil.INSTANCE.getAutoDelete() && uri != null && !uri.isEmpty()) {
            delete(context);
        }
        if (context != null && id != -1) {
            UpdateHelper.UpdatePodcasts(context, this);
            DataListenerService.Companion.sendUpdatePlayed(this);
        }
    }

    /**
     * Deletes the downloaded file, resets uri and download status and stores the episode.
     */
    public void delete(Context context) {
        if (uri != null && !uri.isEmpty()) {
            File file = new File(uri);
            if (!file.delete()) {
                Cat.e("Couldn't delete " + uri);
            }
        }
        uri = "";
        downloadStatus = 0;
        new StorageUtil(context).updateEpisode(this);
    }

    /**
     * 0 when the text is no number.
     */
    private static long parseDate(String date) {
        try {
            return Long.parseLong(date);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isValidDate() {
        return parseDate(date) > 0;
    }

    /**
     * Short date such as "Mar 5, 2019", for list rows; "" without a valid date.
     */
    public String getPrettyDate() {
        if (!isValidDate()) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(parseDate(date)));
    }

    /**
     * Full date such as "Tuesday, March 5, 2019"; "" without a valid date.
     */
    public String getLongDate() {
        if (!isValidDate()) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(parseDate(date)));
    }

    private TextDrawable.IShapeBuilder getBuilder() {
        return TextDrawable.builder().beginConfig().width(80).height(80).textColor(accentColor).endConfig();
    }

    /**
     * First letter of the podcast, whose artwork the episode shows; "U" without a title.
     */
    private String getFirstLetter() {
        return podcastTitle != null && !podcastTitle.isEmpty() ? podcastTitle.substring(0, 1) : "U";
    }

    /**
     * Circle-cropped artwork, with the letter tile for loading, no image and errors.
     */
    public void loadImageIntoView(ImageView imageView) {
        Context context = imageView.getContext();
        TextDrawable circle = getBuilder().buildRound(getFirstLetter(), primaryColor);

        Glide.with(context)
                .load(smallImage)
                .apply(new RequestOptions().placeholder(circle).fallback(circle).error(circle).circleCrop())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    /**
     * Artwork with 10 dp rounded corners, sized as Podcast.loadRoundedImageIntoView does.
     */
    public void loadRoundedImageIntoView(ImageView imageView) {
        DisplayMetrics d = App.getAppContext().getResources().getDisplayMetrics();
        int px = Math.round(10 * (d.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        Context context = imageView.getContext();
        TextDrawable roundRect = getBuilder().buildRoundRect(getFirstLetter(), primaryColor, px);

        Glide.with(context)
                .load(smallImage)
                .apply(MyGlideExtension.roundedCorners(new RequestOptions().placeholder(roundRect).fallback(roundRect).error(roundRect), context, 10))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    /**
     * The colours follow Podcast: high contrast wins, and a stored 0 means the default colour.
     */
    public int getPrimaryColor(Context context) {
        if (SettingsUtil.INSTANCE.getHighContrast()) {
            return Color.BLACK;
        }
        return primaryColor == 0 ? Color.parseColor("#261a15") : primaryColor;
    }

    public int getAccentColor(Context context) {
        if (SettingsUtil.INSTANCE.getHighContrast()) {
            return ColorUtil.adjustAlpha(Color.WHITE, 0.65f);
        }
        return accentColor == 0 ? Color.parseColor("#ffdf80") : ColorUtil.adjustAlpha(accentColor, 0.65f);
    }

    public int getStrippedAccentColor(Context context) {
        return ColorUtil.stripAlpha(getAccentColor(context));
    }

    /**
     * True when the background is brighter than the accent, each scored by its plain RGB sum.
     */
    public boolean isLight(Context context) {
        return luminance(getPrimaryColor(context)) > luminance(getStrippedAccentColor(context));
    }

    private static float luminance(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastTitle() {
        return podcastTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getDateString() {
        return date;
    }

    public long getDateLong() {
        return dateLong;
    }

    public void setDateLong(long dateLong) {
        this.dateLong = dateLong;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }

    public long getDuration() {
        return duration;
    }

    public boolean getPlayed() {
        return played;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public int getDownloadId() {
        return downloadId;
    }

    protected Episode(Parcel in) {
        id = in.readInt();
        title = in.readString();
        podcastTitle = in.readString();
        smallImage = in.readString();
        description = in.readString();
        url = in.readString();
        uri = in.readString();
        date = in.readString();
        dateLong = in.readLong();
        primaryColor = in.readInt();
        accentColor = in.readInt();
        currentPosition = in.readLong();
        duration = in.readLong();
        played = in.readByte() != 0;
        downloadStatus = in.readInt();
        downloadId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(podcastTitle);
        dest.writeString(smallImage);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(uri);
        dest.writeString(date);
        dest.writeLong(dateLong);
        dest.writeInt(primaryColor);
        dest.writeInt(accentColor);
        dest.writeLong(currentPosition);
        dest.writeLong(duration);
        dest.writeByte((byte) (played ? 1 : 0));
        dest.writeInt(downloadStatus);
        dest.writeInt(downloadId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
