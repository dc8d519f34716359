/*
 * Handles started-service requests to import podcasts from an OPML file, subscribe to one feed
 * URL, or unsubscribe from one, each run off the main thread. Subscribing checks for a network,
 * then a serial AsyncTask parses the feed, hands it to the main thread to fetch the cover bitmap
 * with Glide, and a worker thread derives colours from that bitmap, builds a Podcast and stores it
 * unless a match exists, then broadcasts UPDATE_PODCASTS. Importing reads every outline's xmlUrl,
 * skips feeds already stored, stores title/URL podcasts and then starts BackgroundSyncService.
 * StorageUtil is the shared store that every path loads from and writes to.
 */
package com.lantetor.navcastslibrary.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.example.navcastslibrary.R;
import com.lantetor.navcastslibrary.exceptions.InvalidFeedException;
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.model.PodcastFeed;
import com.lantetor.navcastslibrary.utils.ClassHelper;
import com.lantetor.navcastslibrary.utils.IDHelper;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mkaflowski.mediastylepalette.MediaNotificationProcessor;

import net.vrallev.android.cat.Cat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Has no binding; the work is driven entirely by intents passed to onStartCommand.
 */
public class SyncService extends Service {


    public static final String ACTION_UPDATE = "com.lantetor.navcasts.action_update";
    public static final String ACTION_SUBSCRIBE = "com.lantetor.navcasts.action_subscribe";
    public static final String ACTION_UNSUBSCRIBE = "com.lantetor.navcasts.action_unsubscribe";
    public static final String ACTION_IMPORT = "com.lantetor.navcasts.action_import";

    /**
     * EXTRA_FEED holds a feed URL string, matched against stored podcast feeds; EXTRA_URI holds a
     * filesystem path that is opened with new File.
     */
    public static final String EXTRA_FEED = "com.lantetor.navcasts.extra_feed";
    public static final String EXTRA_URI = "com.lantetor.navcasts.extra_uri";

    /**
     * Broadcast action sent after a newly subscribed podcast has been stored.
     */
    public static final String UPDATE_PODCASTS = "com.lantetor.navcasts.UPDATE_PODCASTS";

    /**
     * The channel ID and notification ID are shared by createNotification and the startForeground
     * call it makes.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.lantetor.navcasts.notification_channel_device_sync";
    private static final int NOTIFICATION_ID = 784531315;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent can be null when the system restarts the service, so both the intent and its
        // action are checked before dispatching.
        if(intent != null && intent.getAction() != null) {
            // Only import, subscribe and unsubscribe are dispatched; any other action,
            // ACTION_UPDATE included, matches no case and does nothing here.
            switch (intent.getAction()) {
                case ACTION_IMPORT:
                    importPodcasts(intent.getStringExtra(EXTRA_URI));
                    break;
                case ACTION_SUBSCRIBE:
                    subscribe(intent.getStringExtra(EXTRA_FEED));
                    break;
                case ACTION_UNSUBSCRIBE:
                    unsubscribe(intent.getStringExtra(EXTRA_FEED));
                    break;
            }
        }

        // Each handler only starts background work and returns at once, so the start mode comes
        // from Service's default.
        return super.onStartCommand(intent, flags, startId);
    }

    private void subscribe(String feed) {
        // The task's parameter type is ArrayList<String>, so the single URL is wrapped in a
        // one-element list.
        ArrayList<String> feeds = new ArrayList<>();
        feeds.add(feed);

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; in that case the subscribe
        // request is dropped without retry.
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            // The serial executor runs tasks one after another, so two quick subscribe requests
            // are parsed in the order they arrived.
            new LoadPodcastFromFeedTask(this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, feeds);
        }
    }

    private void unsubscribe(String feed) {
        // Loading and deleting go through storage, so they run on a new thread and keep that work
        // off the main thread.
        Thread unsubscribeThread = new Thread() {

            public void run() {
                StorageUtil storageUtil = new StorageUtil(getApplicationContext());
                StorageUtil deleteSystem = new StorageUtil(getApplicationContext());
                ArrayList<Podcast> podcasts = storageUtil.load();
                // Every stored podcast whose feed equals the given string is deleted, so repeated
                // entries for the same feed are all removed.
                for (Podcast podcast : podcasts) {
                    if (podcast.getPodcastFeed().equals(feed)) {
                        deleteSystem.DeletePodcast(podcast);
                    }
                }
            }
        };

        unsubscribeThread.start();
    }

    private void importPodcasts(final String uri) {

        // The import runs as a Runnable on AsyncTask's default executor, so parsing and storage
        // stay off the main thread.
        AsyncTask.execute(() -> {
            try {
                // Parse importer file
                File podcastOpmlFile = new File(uri);
                // The extra is used as a plain file path, not resolved as a content URI.
                Cat.d("Got file with directory " + podcastOpmlFile.getAbsolutePath());

                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
                // Ignore external entities referenced by the file
                docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

                // Parsing the whole file before anything is stored means a malformed file adds no
                // podcasts at all.
                Document doc = docBuilder.parse(podcastOpmlFile);
                // Normalizing merges adjacent text nodes so the DOM is in a consistent shape
                // before it is queried.
                doc.getDocumentElement().normalize();

                // Matches outline elements at any depth, so both nested and flat OPML layouts are
                // read; outlines without xmlUrl are logged and skipped below.
                NodeList xmlNodeList = doc.getElementsByTagName("outline");
                Cat.d("Got node list with length " + xmlNodeList.getLength());

                // Iterate through nodes in xml and add RSS feeds
                ArrayList<String[]> feeds = new ArrayList<>();

                // Database of all the podcasts already added to the library
                StorageUtil storageUtil = new StorageUtil(getApplicationContext());
                ArrayList<Podcast> databasePodcastList = storageUtil.load();

                for (int i = 0; i < xmlNodeList.getLength(); i++) {
                    Node thisNode = xmlNodeList.item(i);
                    if (thisNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element thisElement = (Element) thisNode;

                        if (thisElement.hasAttribute("xmlUrl")) {
                            String podcastUrl = thisElement.getAttribute("xmlUrl");
                            boolean hasPodcast = false;
                            // The check only covers podcasts stored before the import began; a URL
                            // that appears twice in the file passes it both times, because
                            // databasePodcastList is not updated inside the loop.
                            for(int j = 0; j < databasePodcastList.size(); j++)
                                if(databasePodcastList.get(j).getPodcastFeed().equals(podcastUrl))
                                    hasPodcast = true;

                            if(!hasPodcast) {

                                // A missing text attribute leaves the title empty rather than
                                // skipping the feed.
                                String feedTitle = "";
                                if(thisElement.hasAttribute("text"))
                                    feedTitle = thisElement.getAttribute("text");
                                // Each entry is a pair: index 0 is the title, index 1 is the feed
                                // URL.
                                feeds.add(new String[]{feedTitle, thisElement.getAttribute("xmlUrl")});
                            } else
                                Cat.e("There is already a podcast with url " + thisElement.getAttribute("xmlUrl"));

                        } else
                            Cat.e("No xml attribute");
                    }
                }

                // Feeds are stored one by one, and UpdateHelper.UpdatePodcasts is called with a
                // null second argument after each addition.
                for (String[] feed : feeds) {
                    Podcast podcast = new Podcast(feed[0], feed[1]);
                    // Inside the lambda, this is the enclosing SyncService, so it serves directly
                    // as the Context.
                    storageUtil = new StorageUtil(this);
                    storageUtil.addPodcast(podcast);
                    UpdateHelper.UpdatePodcasts(this, null);
                    Cat.d("Added podcast " + feed[0]);

                }

                // Update the newly added podcasts
                forceRefresh();
            } catch (ParserConfigurationException | IOException | SAXException e) {
                // Parser setup, I/O and XML errors all end up here and end the import; only a log
                // line and stack trace are produced.
                Cat.e("Could not parse backup");
                e.printStackTrace();
            }
        });

    }

    private void forceRefresh() {
        // An explicit intent with no action, so BackgroundSyncService receives a bare start
        // request.
        Intent forceRefreshIntent = new Intent(getApplicationContext(), BackgroundSyncService.class);
        getApplicationContext().startService(forceRefreshIntent);
    }


    /**
     * On API 26 and later the channel must exist before a notification can be posted to it, so it
     * is registered first with minimum importance; re-registering an existing channel ID has no
     * effect.
     */
    private void createNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NavCasts Background Sync",
                    NotificationManager.IMPORTANCE_MIN);

            NotificationManager notManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notManager != null) {
                notManager.createNotificationChannel(channel);
            }

        }

        Intent mainActivityIntent = new Intent(this, ClassHelper.GetMainActivityClass());
        // Tapping the notification opens whichever activity class ClassHelper returns;
        // FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes its extras.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(this, 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder syncNotificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentIntent(mainActivityPendingIntent)
                .setContentTitle("Syncing Updates")
                .setContentText("Navcasts is syncing updates between devices")
                .setOngoing(true)
                .setColor(ContextCompat.getColor(this, R.color.vibrant))
                .setProgress(0, 0, true)
                .setSmallIcon(R.drawable.ic_sync_black_24dp);

        Notification syncNotification = syncNotificationBuilder.build();

        // Posts the ongoing notification and moves the service into the foreground in the same
        // call.
        startForeground(NOTIFICATION_ID, syncNotification);

    }

    private void dismissNotification() {
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true);
    }



    /**
     * Takes a list of feed URLs as input and publishes one PodcastFeed per URL that parses;
     * storage happens later, in the Glide callback and the worker thread it starts.
     */
    private static class LoadPodcastFromFeedTask extends AsyncTask<ArrayList<String>, PodcastFeed, Void> {

        /**
         * A weak reference keeps a still-running task from holding the service in memory.
         */
        private WeakReference<SyncService> syncServiceWeakReference;
        private PodcastFeed podcastFeed;
        /**
         * These static fields are shared by every task instance and every loader thread, so
         * concurrent subscribes all write to the same slots.
         */
        private static PodcastFeed thisPodcastFeed;
        private StorageUtil storageUtil;
        private static ArrayList<Podcast> currentPodcasts;

        private LoadPodcastFromFeedTask(SyncService syncService) {
            this.syncServiceWeakReference = new WeakReference<>(syncService);
        }

        @SafeVarargs
        @Override
        protected final Void doInBackground(ArrayList<String>... urls) {

            // Only the first list is read; subscribe always passes exactly one.
            final ArrayList<String> podcastFeedURLs = urls[0];

            // If the service has been garbage collected, no feeds are parsed.
            SyncService syncService = syncServiceWeakReference.get();
            if(syncService == null)
                return null;

            for(String feed : podcastFeedURLs) {
                // A missing EXTRA_FEED reaches this point as null and is skipped.
                if (feed == null)
                    continue;

                try {
                    // A bad URL or feed only skips that entry, with a stack trace, and the loop
                    // moves on to the next URL.
                    podcastFeed = new PodcastFeed(new URL(feed));

                    // onProgressUpdate receives each parsed feed on the main thread, where the
                    // Glide request is started.
                    publishProgress(podcastFeed);
                } catch (MalformedURLException | InvalidFeedException | MalformedFeedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(PodcastFeed... podcastFeeds) {

            // The service itself serves as the Context; if it has been collected, the progress
            // update is ignored.
            final Context context = syncServiceWeakReference.get();
            if(context == null)
                return;

            thisPodcastFeed = podcastFeeds[0];

            if(thisPodcastFeed != null) {
                try {

                    // Only onResourceReady does any work, so a podcast is stored only if its cover
                    // bitmap loads; all the other Target callbacks are left empty.
                    Glide.with(context)
                            .asBitmap()
                            .load(podcastFeed.getImageURL().toString())
                            .into(new Target<Bitmap>() {


                                @Override
                                public void onLoadStarted(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {

                                }

                                @Override
                                public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    // Palette extraction and storage I/O run on their own thread,
                                    // not on the thread that delivered the bitmap.
                                    Thread podcastLoaderThread = new Thread() {
                                        @SuppressWarnings("PointlessBooleanExpression")
                                        public void run() {
                                            storageUtil = new StorageUtil(context);
                                            // The library is reloaded here so the match check
                                            // below sees podcasts stored by earlier subscribes.
                                            currentPodcasts = storageUtil.load();

                                            // The processor derives a background colour and a
                                            // primary text colour from the cover bitmap; these
                                            // become the podcast's two colour values.
                                            MediaNotificationProcessor processor = new MediaNotificationProcessor(context, resource);
                                            int backgroundColor = processor.getBackgroundColor();
                                            int accentColor = processor.getPrimaryTextColor();
                                            String iTunesImageUrl = podcastFeed.getITunesInfo().getImageString();
                                            try {
                                                // Each podcast gets a fresh unique ID and an empty
                                                // episode list, and the single iTunes image URL
                                                // fills all three image fields.
                                                Podcast podcast = new Podcast(IDHelper.getUniqueID(), podcastFeed.getTitle(), podcastFeed.getITunesInfo().getAuthor(), podcastFeed.getDescription(), iTunesImageUrl, iTunesImageUrl, iTunesImageUrl, podcastFeed.getFeedURL().toString(), new ArrayList<>(), backgroundColor, accentColor);

                                                // The new podcast is compared against every stored
                                                // podcast; on a match nothing is written and no
                                                // broadcast is sent.
                                                boolean containsPodcast = podcast.foundMatch(currentPodcasts);

                                                if(containsPodcast == false)
                                                {
                                                    currentPodcasts.add(podcast);
                                                    storageUtil.addPodcast(podcast);
                                                    // Listeners for UPDATE_PODCASTS are told only after
                                                    // addPodcast has returned.
                                                    Intent updateIntent = new Intent(UPDATE_PODCASTS);
                                                    context.sendBroadcast(updateIntent);
                                                }
                                            } catch (MalformedFeedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    podcastLoaderThread.start();
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                }

                                @Override
                                public void getSize(@NonNull SizeReadyCallback cb) {

                                }

                                @Override
                                public void removeCallback(@NonNull SizeReadyCallback cb) {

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
                                public void onStart() {

                                }

                                @Override
                                public void onStop() {

                                }

                                @Override
                                public void onDestroy() {

                                }
                            });

                } catch (MalformedURLException e) {
                    // Thrown while the image URL is being read; the feed is skipped and no podcast
                    // is stored.
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void unused) {

            // onPostExecute runs once doInBackground has returned, which can be before the loader
            // threads started from Glide callbacks have finished.
            SyncService syncService = syncServiceWeakReference.get();
            if(syncService != null)
                syncService.dismissNotification();

        }
    }

}
