/*
 * Bridges this device and other connected Wearable nodes for podcast actions. Incoming messages
 * and data items are dispatched by path on new threads and become intents for SyncService,
 * MediaPlayerService or DownloadService, or played-state updates on stored episodes. The static
 * Send methods go the other way, sending a feed link, a "podcastTitle>episodeTitle" string or an
 * urgent DataMap to every connected node. Subscription sync takes two hops: a
 * "/request_subscriptions" message makes the receiver build an OPML file and send it back on
 * "/receive_subscriptions", where it is written to the cache and imported.
 */
package com.lantetor.navcastslibrary.services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;
import com.lantetor.navcastslibrary.utils.OPMLHelper;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import kotlin.text.Charsets;

import net.vrallev.android.cat.Cat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DataListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * These paths serve both messages and data items. SUBSCRIBE_PATH and UNSUBSCRIBE_PATH are
     * acted on either way, PLAY_EPISODE_PATH and DOWNLOAD_EPISODE_PATH only as messages in
     * onMessageReceived, and UPDATE_PLAYED_PATH only as a data item in onDataChanged.
     */
    public static final String
            SUBSCRIBE_PATH = "/subscribe",
            UNSUBSCRIBE_PATH = "/unsubscribe",
            PLAY_EPISODE_PATH = "/play_episode",
            DOWNLOAD_EPISODE_PATH = "/download_episode",
            UPDATE_PLAYED_PATH = "/update_played";

    /**
     * These are DataMap keys. SendUpdatePlayed writes the title, played and position keys, and the
     * UPDATE_PLAYED_PATH branch reads them back; PODCAST_FEED_KEY is read for subscribe and
     * unsubscribe data items.
     */
    public static final String
            PODCAST_FEED_KEY = "com.lantetor.navcasts.podcast_feed_key",
            PODCAST_TITLE_KEY = "com.lantetor.navcasts.podcast_title_key",
            EPISODE_TITLE_KEY = "com.lantetor.navcasts.episode_title_key",
            EPISODE_PLAYED_KEY = "com.lantetor.navcasts.episode_played_key",
            EPISODE_POSITION_KEY = "com.lantetor.navcasts.episode_position_key";

    @Override
    public void onCreate() {
        super.onCreate();
        Cat.e("Started listener");
    }

    //region Send Messages

    /**
     * Sends a message to all connected nodes from a new thread.
     *
     * @param context The current application context.
     * @param path    The path of the message. Should start with a forward slash.
     * @param bytes   A byte array of data to send.
     */
    private static void sendMessage(final Context context, final String path, final byte[] bytes) {
        // A separate thread is needed because Tasks.await blocks until the node list arrives and
        // throws if called on the main thread.
        Thread sendThread = new Thread() {
            @Override
            public void run() {
                MessageClient messageClient = Wearable.getMessageClient(context.getApplicationContext());
                Task<List<Node>> nodeListTask = Wearable.getNodeClient(context.getApplicationContext()).getConnectedNodes();
                try {
                    // With no connected nodes the list is empty and nothing is sent, without any
                    // error.
                    List<Node> nodes = Tasks.await(nodeListTask);
                    for (Node node : nodes) {
                        // Each send is asynchronous and not awaited, so the thread ends before
                        // delivery; failures are only logged, and the success listener does
                        // nothing.
                        messageClient.sendMessage(node.getId(), path, bytes)
                                .addOnFailureListener(e -> Cat.e(e.getMessage()))
                                .addOnSuccessListener(integer -> {

                                });
                    }
                } catch (ExecutionException | InterruptedException e) {
                    // If the node lookup fails or the thread is interrupted, no node gets the
                    // message and only a stack trace is printed.
                    e.printStackTrace();
                }
            }
        };
        sendThread.start();
    }

    public static void SendSubscriptionRequest(Context context) {
        // The payload text is never read: onMessageReceived only drops messages with null data, so
        // any non-null bytes would do. doInBackground hands off to sendMessage, which starts yet
        // another thread, so the pool task returns at once.
        new SendMessageAsyncTask(context, "request".getBytes()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "/request_subscriptions");
    }


    public static void SendUpdatePlayed(Context context, Episode episode) {
        // The null checks run on the new thread, so a null episode or context sends nothing
        // instead of throwing in the caller.
        Thread sendPlayedUpdate = new Thread() {
            @Override
            public void run() {
                if (episode != null && context != null) {
                    // Because the path is fixed, each call replaces this node's previous
                    // update-played item, so receivers see only the latest state, not a history.
                    PutDataMapRequest mapRequest = PutDataMapRequest.create(UPDATE_PLAYED_PATH);
                    DataMap dataMap = mapRequest.getDataMap();
                    dataMap.putString(PODCAST_TITLE_KEY, episode.getPodcastTitle());
                    dataMap.putString(EPISODE_TITLE_KEY, episode.getTitle());
                    dataMap.putBoolean(EPISODE_PLAYED_KEY, episode.getPlayed());
                    dataMap.putLong(EPISODE_POSITION_KEY, episode.getCurrentPosition());
                    // Urgent asks the data layer to deliver now instead of batching the sync.
                    mapRequest.setUrgent();
                    PutDataRequest request = mapRequest.asPutDataRequest();
                    // The returned task is not observed, so a failed put goes unreported.
                    Wearable.getDataClient(context).putDataItem(request);
                }
            }
        };
        sendPlayedUpdate.start();
    }

    public static void SendSubscription(Context context, Podcast podcast) {
        // podcast must be non-null, since its feed link is read on the calling thread. getBytes
        // uses the platform default charset, which on Android is UTF-8, matching the UTF-8
        // decoding in onMessageReceived.
        byte[] bytes = podcast.getPodcastFeed().getBytes();
        sendMessage(context, SUBSCRIBE_PATH, bytes);
    }

    public static void SendUnsubscribe(Context context, Podcast podcast) {
        byte[] bytes = podcast.getPodcastFeed().getBytes();
        sendMessage(context, UNSUBSCRIBE_PATH, bytes);
    }

    public static void SendPlay(Context context, Episode episode) {
        // Payload is "podcastTitle>episodeTitle". The receiver splits at the first ">" only, so
        // for podcast "A>B" and episode "C" it looks up podcast "A", episode "B>C".
        byte[] bytes = (episode.getPodcastTitle() + ">" + episode.getTitle()).getBytes();
        sendMessage(context, PLAY_EPISODE_PATH, bytes);
    }

    public static void SendDownload(Context context, Episode episode) {
        // This uses the same "podcastTitle>episodeTitle" payload as SendPlay, which the
        // DOWNLOAD_EPISODE_PATH case reads back.
        byte[] bytes = (episode.getPodcastTitle() + ">" + episode.getTitle()).getBytes();
        sendMessage(context, DOWNLOAD_EPISODE_PATH, bytes);
    }

    /**
     * This is just a helper class which allows us to run sendMessage() from a background task.
     */
    private static class SendMessageAsyncTask extends AsyncTask<String, Void, Void> {

        /**
         * The context is held weakly so a queued task does not keep it alive; if it has been
         * collected by the time doInBackground runs, the message is dropped silently.
         */
        private WeakReference<Context> contextWeakReference;
        private byte[] bytes;

        private SendMessageAsyncTask(Context context, byte[] bytes) {
            contextWeakReference = new WeakReference<>(context);
            this.bytes = bytes;
        }

        @Override
        protected Void doInBackground(String... strings) {
            Context context = contextWeakReference.get();
            if (context != null) {
                // strings[0] is the path given to executeOnExecutor; only the first argument is
                // used.
                sendMessage(context, strings[0], bytes);
            }
            return null;
        }
    }

    private void sendSubscriptions() {
        // This runs on its own thread because building the OPML file and reading it back are file
        // I/O, and Tasks.await blocks.
        new Thread() {
            @Override
            public void run() {
                // A null file means the OPML could not be built, and then nothing is sent at all.
                File file = OPMLHelper.CreateOPML(getApplicationContext());
                if (file != null) {
                    try {
                        // The whole file is read into one byte array and sent as a single message
                        // payload to each node.
                        byte[] bytes = IOUtils.toByteArray(file.toURI());
                        MessageClient messageClient = Wearable.getMessageClient(getApplicationContext());
                        Task<List<Node>> nodesTask = Wearable.getNodeClient(getApplicationContext()).getConnectedNodes();
                        try {
                            List<Node> nodes = Tasks.await(nodesTask);
                            for (Node node : nodes) {
                                Task<Integer> sendNodeTask = messageClient.sendMessage(node.getId(), "/receive_subscriptions", bytes);
                                sendNodeTask.addOnFailureListener(e -> {
                                    Cat.e(e.getMessage());
                                    // Task listeners added without an executor run on the main
                                    // thread, which is why a Toast can be shown here; each node
                                    // whose send fails shows its own Toast.
                                    Toast.makeText(getApplicationContext(), "Couldn't send podcasts. Make sure devices are connected", Toast.LENGTH_SHORT).show();
                                })
                                        .addOnSuccessListener(integer -> Cat.d("Successfully sent response"));
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    Cat.e("Couldn't create file");
                }
            }
        }.start();
    }


    //endregion

    /**
     * Will be called when a Message is received. Handles it on a new thread depending on the
     * path of the message.
     *
     * @param messageEvent A MessageEvent object.
     */
    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Dispatch runs on a new thread since several branches do file I/O or load all stored
        // podcasts.
        Thread runService = new Thread() {
            @Override
            public void run() {
                String path = messageEvent.getPath();
                byte[] data = messageEvent.getData();
                Intent runServiceIntent;

                // A message with null data is ignored whatever its path, and a path that matches
                // no case falls through with no action.
                if (data != null) {
                    switch (path) {
                        case "/request_subscriptions":
                            sendSubscriptions();
                            break;
                        case "/receive_subscriptions":
                            // When SettingsUtil.BeenHour returns false, the received OPML is
                            // dropped without being written.
                            if (SettingsUtil.BeenHour(getApplicationContext())) {
                                File fileDir = getCacheDir();
                                Cat.d("Got subscriptions");

                                File outFile;
                                try {
                                    // createTempFile adds a unique part to the name, so repeated
                                    // imports do not overwrite each other; the file stays in the
                                    // cache, and SyncService gets only its absolute path.
                                    outFile = File.createTempFile("NavCasts Backup", ".xml", fileDir);
                                    FileUtils.writeByteArrayToFile(outFile, data);
                                    runServiceIntent = new Intent(getApplicationContext(), SyncService.class);
                                    runServiceIntent.setAction("com.lantetor.navcasts.action_import");
                                    runServiceIntent.putExtra("com.lantetor.navcasts.extra_uri", outFile.getAbsolutePath());
                                    Cat.d("Starting sync service");
                                    startService(runServiceIntent);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        case SUBSCRIBE_PATH:
                            // Initialize the syncservice
                            String feedLink = new String(data, Charsets.UTF_8);
                            // The payload is the bare feed link sent by SendSubscription, decoded
                            // as UTF-8 and passed on as the feed extra.
                            runServiceIntent = new Intent(getApplicationContext(), SyncService.class);
                            runServiceIntent.setAction("com.lantetor.navcasts.action_subscribe");
                            runServiceIntent.putExtra("com.lantetor.navcasts.extra_feed", feedLink);
                            startService(runServiceIntent);

                            break;
                        case UNSUBSCRIBE_PATH:
                            // This mirrors the subscribe branch, differing only in the action
                            // string.
                            feedLink = new String(data, Charsets.UTF_8);
                            runServiceIntent = new Intent(getApplicationContext(), SyncService.class);
                            runServiceIntent.setAction("com.lantetor.navcasts.action_unsubscribe");
                            runServiceIntent.putExtra("com.lantetor.navcasts.extra_feed", feedLink);
                            startService(runServiceIntent);

                            break;
                        case PLAY_EPISODE_PATH:
                            String fullString = new String(data, Charsets.UTF_8);
                            // Splits the "podcastTitle>episodeTitle" format built by SendPlay and
                            // SendDownload at its first ">" only, so an empty title or one holding
                            // ">" stays whole.
                            String[] splitString = fullString.split(">", 2);

                            // Both parts are matched against stored podcasts; when no episode
                            // matches, nothing is started.
                            Episode episode = getEpisodeFromInfo(splitString[0], splitString[1]);
                            if (episode != null) {
                                // The service is started from the application context held by App,
                                // not from this listener's own context.
                                runServiceIntent = new Intent(App.getAppContext(), MediaPlayerService.class);
                                runServiceIntent.setAction("com.lantetor.navcasts.start_episode");
                                runServiceIntent.putExtra("com.lantetor.navcasts.episode", episode);
                                App.getAppContext().startService(runServiceIntent);
                            }
                            break;
                        case DOWNLOAD_EPISODE_PATH:
                            fullString = new String(data, Charsets.UTF_8);
                            splitString = fullString.split(">", 2);

                            episode = getEpisodeFromInfo(splitString[0], splitString[1]);
                            if (episode != null) {
                                // This does the same lookup as the play branch, but the episode
                                // goes to DownloadService with its start action.
                                runServiceIntent = new Intent(App.getAppContext(), DownloadService.class);
                                runServiceIntent.setAction("com.lantetor.navcasts.ACTION_START");
                                runServiceIntent.putExtra("com.lantetor.navcasts.episode", episode);
                                App.getAppContext().startService(runServiceIntent);
                            }
                            break;
                    }
                }
            }
        };
        runService.start();
    }

    /**
     * Reloads every podcast from StorageUtil on each call and scans them in order, using exact,
     * case-sensitive title matches. All podcasts sharing a title are searched: with two podcasts
     * titled "A" holding "x" and "y", a lookup of "A","y" skips the first and returns "y" from the
     * second. The first match wins, and null means there was none.
     */
    private Episode getEpisodeFromInfo(String podcastTitle, String episodeTitle) {
        StorageUtil storageUtil = new StorageUtil(App.getAppContext());
        ArrayList<Podcast> podcasts = storageUtil.load();

        for (Podcast podcast : podcasts) {
            if (podcast.getTitle().equals(podcastTitle)) {
                for (Episode current : podcast.getEpisodesUnsorted()) {
                    if (current.getTitle().equals(episodeTitle)) {
                        return current;
                    }
                }
            }
        }
        return null;
    }

    /**
     * If the data changed for a path that was registered, do some action.
     *
     * @param dataEventBuffer The object that contains all the data and items for this message.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Each event is dispatched on its own, so a buffer with several items can start several
        // threads.
        for (DataEvent dataEvent : dataEventBuffer) {
            final DataItem dataItem = dataEvent.getDataItem();
            String path = dataItem.getUri().getPath();
            // The DataMap is taken out here on the callback thread because the event buffer is
            // only valid until onDataChanged returns; the threads below read only this DataMap.
            final DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
            // Items without a path are skipped, and so are paths that match no case.
            if (path != null) {
                switch (path) {
                    case SUBSCRIBE_PATH:
                        Thread subscribeThread = new Thread() {

                            @Override
                            public void run() {
                                // A missing feed key gives null, which is still sent to
                                // SyncService as the feed extra.
                                String link = dataMap.getString(PODCAST_FEED_KEY);

                                Intent runNetworkIntent = new Intent(getApplicationContext(), SyncService.class);
                                runNetworkIntent.setAction("com.lantetor.navcasts.action_subscribe");
                                runNetworkIntent.putExtra("com.lantetor.navcasts.extra_feed", link);
                                startService(runNetworkIntent);
                            }
                        };
                        subscribeThread.start();
                        break;
                    case UNSUBSCRIBE_PATH:
                        Thread unsubscribeThread = new Thread() {
                            @Override
                            public void run() {
                                // This mirrors the subscribe branch with the unsubscribe action.
                                String link = dataMap.getString(PODCAST_FEED_KEY);

                                Intent runNetworkIntent = new Intent(getApplicationContext(), SyncService.class);
                                runNetworkIntent.setAction("com.lantetor.navcasts.action_unsubscribe");
                                runNetworkIntent.putExtra("com.lantetor.navcasts.extra_feed", link);
                                startService(runNetworkIntent);
                            }
                        };
                        unsubscribeThread.start();
                        break;

                    case UPDATE_PLAYED_PATH:
                        Thread updatePlayedThread = new Thread() {
                            @Override
                            public void run() {
                                String title = dataMap.getString(EPISODE_TITLE_KEY);
                                String podcastTitle = dataMap.getString(PODCAST_TITLE_KEY);
                                // Missing keys read as the DataMap defaults, false and 0.
                                boolean played = dataMap.getBoolean(EPISODE_PLAYED_KEY);
                                long position = dataMap.getLong(EPISODE_POSITION_KEY);

                                StorageUtil storageUtil = new StorageUtil(getApplicationContext());
                                ArrayList<Podcast> podcasts = storageUtil.load();
                                // Storage is reloaded on this thread so the match uses current
                                // data, and the episode is found by its podcast title and episode
                                // title.
                                Episode episode = Episode.GetMatchingEpisodeFromTitle(podcastTitle, title, podcasts);

                                // With no matching episode the update is dropped, and storage is
                                // not touched.
                                if (episode != null) {
                                    episode.setPlayed(getApplicationContext(), played);
                                    episode.setCurrentPosition(position);
                                }
                            }
                        };
                        updatePlayedThread.start();
                        break;
                }
            }
        }
    }

    /**
     * These GoogleApiClient callbacks do nothing; all Wearable work here goes through the client
     * getters on Wearable instead.
     */
    @Override
    public void onConnected(@Nullable Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
    }
}
