/*
 * Shows one Episode on a detail screen and lets the user play it, download or delete it, mark it
 * played and add it to a list. onCreateView binds the views, fills them from the episode, tints
 * them from the theme and the episode's colours, wires the gestures and registers two broadcast
 * receivers. A tap on the download control checks for a network, then storage permissions, then
 * either cancels and deletes through DeleteTask or, after an optional metered-network dialog,
 * sends an intent to DownloadService. Progress broadcasts reload the episode from storage on
 * worker threads and redraw the ring and icon on the UI thread. The episode field and the
 * downloadStarted flag are shared by all these paths.
 */
package com.lantetor.navcasts.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.text.HtmlCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.lantetor.navcasts.R;
import com.lantetor.navcasts.activity.MainActivity;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.services.DataListenerService;
import com.lantetor.navcastslibrary.services.DownloadService;
import com.lantetor.navcastslibrary.utils.Feedback;
import com.lantetor.navcastslibrary.utils.SettingsUtil;
import com.lantetor.navcastslibrary.utils.StorageUtil;
import com.lantetor.navcastslibrary.utils.UpdateHelper;

import java.lang.ref.WeakReference;

import net.vrallev.android.cat.Cat;

public class EpisodeFragment extends Fragment {

    private TextView episodeTitle;
    private TextView podcastTitle;
    private TextView episodeDate;
    private TextView episodeDescription;
    private TextView playText;

    private ScrollView background;

    private ImageView episodeImage;
    private ImageView playImage;
    private ImageButton downloadImage;

    private LinearLayout playButton;
    private ImageButton addButton;
    private ImageButton playedButton;
    private FrameLayout downloadButton;

    private CircularProgressBar downloadProgress;

    /**
     * Set through setEpisode and replaced in downloadReceiver by the copy StorageUtil loads, so
     * every click and gesture handler acts on whichever instance was stored last.
     */
    private Episode episode;

    /**
     * Set by startDownload and by a DOWNLOAD_STARTED broadcast for this episode, and cleared by
     * deleteEpisode. While it is true a tap cancels or deletes instead of downloading, and a
     * progress of 0 does not reset the status to 0.
     */
    private boolean downloadStarted;

    /**
     * The same request code is passed for both the read and the write request.
     */
    static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

    /**
     * Must be called before onCreateView; this setter does not refresh views that already exist.
     */
    public void setEpisode(Episode episode) {
        this.episode = episode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_episode, container, false);

        background = (ScrollView)view.findViewById(R.id.background);
        playButton = (LinearLayout) view.findViewById(R.id.play_button);
        downloadButton = (FrameLayout) view.findViewById(R.id.download_button);
        addButton = (ImageButton) view.findViewById(R.id.add_button);
        podcastTitle = (TextView)view.findViewById(R.id.podcast_title);
        episodeTitle = (TextView)view.findViewById(R.id.episode_title);
        episodeDate = (TextView)view.findViewById(R.id.date);
        episodeDescription = (TextView)view.findViewById(R.id.podcast_description);
        episodeImage = (ImageView)view.findViewById(R.id.podcast_image);
        playText = (TextView)view.findViewById(R.id.play_text);
        playImage = (ImageView)view.findViewById(R.id.play_image);
        downloadProgress = (CircularProgressBar) view.findViewById(R.id.download_progress);
        downloadImage = (ImageButton) view.findViewById(R.id.download_image);
        playedButton = (ImageButton) view.findViewById(R.id.played_button);

        // setColors runs after setContent, so its SRC_IN tint on downloadImage replaces the
        // MULTIPLY filter that updateDownloadButton has just set. Any later updateDownloadButton
        // call puts the MULTIPLY accent filter back.
        setContent();
        setColors();
        setActions();
        registerReceivers();

        return view;
    }

    /**
     * Only when both permissions are already granted does this go on to onPermissionGranted. When
     * either is denied, only a request is made for each missing one, and this method does not go
     * on to the download step on that call.
     */
    public void checkPermissions() {
        if (getActivity() != null) {
            int readPermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (readPermission == PackageManager.PERMISSION_GRANTED &&
                    writePermission == PackageManager.PERMISSION_GRANTED) {

                onPermissionGranted();
            }

            // Whether or not a rationale should be shown, the same single-permission request is
            // made, so no explanation is shown first.
            if (writePermission == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }

            if (readPermission == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }
    }

    private void onPermissionGranted() {
        // A tap deletes or cancels when the episode has a URI, when a download was started from
        // this fragment, or when a download is running (the icon shows the clear drawable).
        // Otherwise it goes on to start a download.
        if ((episode.getUri() != null && !episode.getUri().isEmpty()) || downloadStarted
                || episode.getDownloadStatus() == 1) {
            deleteEpisode();
        } else {
            // getContext is used without a null check here; checkPermissions has already confirmed
            // an activity is attached.
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getContext().getSystemService(
                            Context.CONNECTIVITY_SERVICE);

            checkForMeteredConnection(connectivityManager);
        }
    }

    /**
     * The dialog is shown only when the active network is metered and the user's setting asks for
     * confirmation; for example, on metered mobile data with the setting off, the download starts
     * at once.
     */
    private void checkForMeteredConnection(ConnectivityManager connectivityManager) {
        if (connectivityManager.isActiveNetworkMetered() && SettingsUtil.GetConfirmMetered(getContext())) {
            showMeteredConfirmation();
        } else {
            startDownload();
        }
    }

    /**
     * Yes starts the download; No or a back press just closes the dialog. Nothing is shown once
     * the fragment is detached, so on that path no download starts.
     */
    private void showMeteredConfirmation() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.metered_confirmation)
                    .setCancelable(true)
                    .setPositiveButton(App.getAppContext().getString(R.string.yes),
                            (dialog, id) -> {
                                startDownload();
                                dialog.cancel();
                            })
                    .setNegativeButton(App.getAppContext().getString(R.string.no),
                            (dialog, id) -> dialog.cancel())
                    .setIcon(R.drawable.metered);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Chooses the service action from the current download status, attaches the episode and starts
     * DownloadService. Status 4 or any value not listed leaves the intent without an action. The
     * flag and the progress reset below run even when no activity is attached.
     */
    public void startDownload() {
        Intent downloadIntent = new Intent(getContext(), DownloadService.class);
        // Download status: 0 not downloaded, 1 downloading, 2 paused, 3 error
        switch (episode.getDownloadStatus()) {
            case 1:
                downloadIntent.setAction("com.lantetor.navcasts.ACTION_CANCEL");
                break;
            case 3:
                downloadIntent.setAction("com.lantetor.navcasts.ACTION_RETRY");
                break;
            case 2:
                downloadIntent.setAction("com.lantetor.navcasts.ACTION_RESUME");
                break;
            case 0:
                downloadIntent.setAction("com.lantetor.navcasts.ACTION_START");
                break;
            default:
                break;
        }

        downloadIntent.putExtra("com.lantetor.navcasts.episode", episode);

        if (getActivity() != null) {
            getActivity().startService(downloadIntent);
        }

        Cat.d("Starting download");

        downloadStarted = true;
        // An unanimated 0 with downloadStarted already true keeps the status as it is and only
        // redraws the ring and button.
        updateDownloadProgress(0, false);
        // Starting a download also marks the episode as unplayed.
        episode.setPlayed(getContext(), false);
    }

    private void deleteEpisode() {
        // The flag is cleared before the task runs, so the progress of 0 reported by its
        // onPostExecute resets the status to 0 and the icon returns to download.
        downloadStarted = false;
        new DeleteTask(getContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, episode);
    }

    /**
     * The filled check means played; the content description names the opposite action a tap will
     * perform.
     */
    private void updatePlayedButton(boolean marked) {
        if (marked) {
            playedButton.setImageResource(R.drawable.check_circle);
            playedButton.setContentDescription(getString(R.string.mark_as_unplayed));
        } else {
            playedButton.setImageResource(R.drawable.check_circle_outline);
            playedButton.setContentDescription(getString(R.string.mark_as_played));
        }
    }

    /**
     * Picks the icon, tint and spoken description from the status. An error resets the ring to 0,
     * and a downloaded episode fills it to 100 and uses the stripped accent colour. Status 2 falls
     * through to default and leaves the button as it was.
     */
    private void updateDownloadButton() {
        // Download status: 0 not downloaded, 1 downloading, 3 error, 4 downloaded
        switch (episode.getDownloadStatus()) {
            case 0:
                downloadImage.setImageDrawable(ContextCompat.getDrawable(App.getAppContext(),
                        R.drawable.ic_file_download_white_24dp));
                downloadImage.setColorFilter(episode.getAccentColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);
                downloadButton.setContentDescription(getString(R.string.download));
                break;
            case 1:
                downloadImage.setImageDrawable(ContextCompat.getDrawable(App.getAppContext(),
                        R.drawable.ic_clear_white_24dp));
                downloadImage.setColorFilter(episode.getAccentColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);
                downloadButton.setContentDescription(getString(R.string.cancel_download));
                break;
            case 3:
                downloadImage.setImageDrawable(ContextCompat.getDrawable(App.getAppContext(),
                        R.drawable.ic_refresh_white_24dp));
                downloadImage.setColorFilter(episode.getAccentColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);
                downloadButton.setContentDescription(getString(R.string.retry_download));
                downloadProgress.setProgressWithAnimation(0);
                break;
            case 4:
                downloadImage.setImageDrawable(ContextCompat.getDrawable(App.getAppContext(),
                        R.drawable.ic_check_white_24dp));
                downloadImage.setColorFilter(episode.getStrippedAccentColor(getContext()),
                        PorterDuff.Mode.MULTIPLY);
                downloadButton.setContentDescription(getString(R.string.delete_download));
                downloadProgress.setProgress(100);
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setActions() {
        // On the play control, a single tap plays on the phone and a long press sends a play
        // message to the watch. Each touch listener returns true, so the view consumes every event
        // and the detectors alone decide what happens.
        GestureDetectorCompat playedDetector = new GestureDetectorCompat(getActivity(),
                            new PlayedTouchListener());
        playButton.setOnTouchListener((View v, MotionEvent event) -> {
                playedDetector.onTouchEvent(event);
                playedDetector.setIsLongpressEnabled(true);
                return true;
        });

        GestureDetectorCompat downloadDetector = new GestureDetectorCompat(getActivity(),
                new DownloadTouchListener());
        downloadButton.setOnTouchListener((View v, MotionEvent event) -> {
            downloadDetector.onTouchEvent(event);
            downloadDetector.setIsLongpressEnabled(true);
            return true;
        });

        // Add and played use plain click listeners because they have no long-press action.
        addButton.setOnClickListener(new AddClick());
        playedButton.setOnClickListener(new PlayedClick());
    }

    /**
     * Does nothing until setEpisode has supplied an episode. The image, titles and date get
     * matching content descriptions, so screen readers speak the same text that is shown.
     */
    private void setContent() {
        if (episode != null) {
            episode.loadRoundedImageIntoView(episodeImage);
            podcastTitle.setText(episode.getPodcastTitle());
            podcastTitle.setContentDescription(episode.getPodcastTitle());
            episodeTitle.setText(episode.getTitle());
            episodeTitle.setContentDescription(episode.getTitle());
            episodeDate.setText(episode.getLongDate());
            episodeDate.setContentDescription(episode.getLongDate());
            // From API 24 the framework parser uses compact mode. Older versions go through
            // HtmlCompat with flags 0. A null description is shown as empty text.
            String description = episode.getDescription() != null ? episode.getDescription() : "";
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                episodeDescription.setText(Html.fromHtml(description,
                        Html.FROM_HTML_MODE_COMPACT));
            } else {
                episodeDescription.setText(HtmlCompat.fromHtml(description, 0));
            }

            updatePlayedButton(episode.getPlayed());
            updateDownloadButton();
        }
    }

    /**
     * Picks black or white for the background from the theme, and a text colour from the episode's
     * primary or accent colour. For example, a dark theme with a light episode gives a black
     * background with primary-colour text, while a light theme with a light episode gives white
     * with accent text. textColorLight is the same colour with alpha 170 of 255, about two thirds
     * opaque.
     */
    private void setColors() {
        if (episode != null && getContext() != null) {
            boolean isDarkTheme = SettingsUtil.GetTheme(getContext()).equals("dark");

            int backgroundColor;
            int textColor;
            int textColorLight;

            if (isDarkTheme) {
                backgroundColor = Color.BLACK;
                if (episode.isLight(getContext())) {
                    textColorLight = ColorUtils.setAlphaComponent(episode.getPrimaryColor(
                            getContext()), 170);
                    textColor = ColorUtils.setAlphaComponent(episode.
                            getPrimaryColor(getContext()), 255);
                } else {
                    textColorLight = ColorUtils.setAlphaComponent(episode.getAccentColor(
                            getContext()), 170);
                    textColor = ColorUtils.setAlphaComponent(episode.
                            getAccentColor(getContext()), 255);
                }
            } else {
                backgroundColor = Color.WHITE;
                if (episode.isLight(getContext())) {
                    textColorLight = ColorUtils.setAlphaComponent(episode.getAccentColor(
                            getContext()), 170);
                    textColor = ColorUtils.setAlphaComponent(episode.
                            getAccentColor(getContext()), 255);
                } else {
                    textColorLight = ColorUtils.setAlphaComponent(episode.getPrimaryColor(
                            getContext()), 170);
                    textColor = ColorUtils.setAlphaComponent(episode.
                            getPrimaryColor(getContext()), 255);
                }
            }

            background.setBackgroundColor(backgroundColor);

            // The play button's own background drawable is tinted with the text colour, and its
            // icon and label use the background colour so they stand out against it.
            Drawable iconBg = playButton.getBackground();
            iconBg.setTint(textColor);
            playButton.setBackground(iconBg);
            playImage.setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            playText.setTextColor(backgroundColor);

            addButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            playedButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

            downloadImage.setColorFilter(textColorLight, PorterDuff.Mode.SRC_IN);
            downloadProgress.setBackgroundColor(textColorLight);
            downloadProgress.setColor(textColor);

            podcastTitle.setTextColor(textColor);
            episodeTitle.setTextColor(textColorLight);

            // The date and description ignore the episode's colours and use plain white on black
            // or black on white.
            episodeDate.setTextColor(backgroundColor == Color.BLACK ? Color.WHITE : Color.BLACK);
            episodeDescription.setTextColor(backgroundColor == Color.BLACK ?
                    Color.WHITE : Color.BLACK);
        }
    }

    /**
     * onReceive runs on the main thread and hands the work to a new thread. That thread reads the
     * episode id and progress, where -1 means missing, and for a matching id starts a second
     * thread that reloads the episode and reports progress. updateDownloadProgress then posts the
     * redraw back to the UI thread.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    final int episodeId = intent.getIntExtra("com.lantetor.navcasts.episode", -1);
                    final int progress = intent.getIntExtra("com.lantetor.navcasts.position", -1);

                    if (episodeId != -1 && episodeId == episode.getId()) {
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // Reloading picks up the status and URI that the download service
                                // stored, so the next button redraw and tap act on the current
                                // state.
                                episode = new StorageUtil(context).loadEpisode(episodeId);
                                updateDownloadProgress(progress);
                            }
                        };
                        thread.start();
                    }
                }
            };

            thread.start();
        }
    };

    /**
     * Runs on the main thread. It only raises the flag for the matching episode, so a later tap
     * cancels instead of starting a second download.
     */
    BroadcastReceiver downloadStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int episodeId = intent.getIntExtra("com.lantetor.navcasts.episode", -1);
            if (episodeId != -1 && episodeId == episode.getId()) {
                downloadStarted = true;
            }
        }
    };

    /**
     * Static, so it is shared by every instance of this fragment. It is set on first registration
     * and never cleared here, so unregistering an already unregistered receiver is left to the
     * catch below.
     */
    private static boolean registered;

    private void registerReceivers() {
        if (getContext() != null) {
            registered = true;

            IntentFilter filter = new IntentFilter("com.lantetor.navcasts.UPDATE_PROGRESS");
            getContext().registerReceiver(downloadReceiver, filter);

            IntentFilter filter2 = new IntentFilter("com.lantetor.navcasts.DOWNLOAD_STARTED");
            getContext().registerReceiver(downloadStartedReceiver, filter2);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered; it
     * is caught and ignored here.
     */
    private void unregisterReceivers() {
        if (registered && getContext() != null) {
            try {
                getContext().unregisterReceiver(downloadReceiver);
                getContext().unregisterReceiver(downloadStartedReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public void onPause() {
        // The receivers are removed on pause and added again on resume, so progress is tracked
        // only while the fragment is in the foreground.
        unregisterReceivers();
        super.onPause();
    }

    @Override
    public void onResume() {
        registerReceivers();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        unregisterReceivers();
        super.onDestroyView();
    }

    /**
     * Broadcast updates use the animated form so the ring moves smoothly between reports.
     */
    private void updateDownloadProgress(int progress) {
        updateDownloadProgress(progress, true);
    }

    /**
     * Posts to the UI thread and does nothing once the fragment is detached. For example, 100 or
     * more sets status 4 and shows the check; 0 with no download started sets status 0; a negative
     * value resets the ring and keeps the status; 1 to 99 only moves the ring. The button is then
     * redrawn from the resulting status.
     */
    private void updateDownloadProgress(int progress, boolean animated) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (animated) {
                    downloadProgress.setProgressWithAnimation(progress);
                } else {
                    downloadProgress.setProgress(progress);
                }

                if (getContext() != null) {
                    if (downloadImage != null) {
                        if (progress >= 100) {
                            episode.setDownloadStatus(4);
                        } else if (progress == 0 && !downloadStarted) {
                            episode.setDownloadStatus(0);
                        } else if (progress < 0) {
                            downloadProgress.setProgressWithAnimation(0);
                        }

                        updateDownloadButton();
                    }
                }
            });
        }
    }

    /**
     * Static and holding only weak references, so the task does not keep the fragment or context
     * alive while it runs. If the episode has a URI, it cancels a running download first, deletes
     * the file and resets the matching library episode. The context is cast to MainActivity, so it
     * must be that activity.
     */
    private static class DeleteTask extends AsyncTask<Episode, Void, Episode> {

        WeakReference<Context> contextWeakReference;
        WeakReference<EpisodeFragment> episodeFragmentWeakReference;

        private DeleteTask(Context context, EpisodeFragment episodeFragment) {
            contextWeakReference = new WeakReference<>(context);
            episodeFragmentWeakReference = new WeakReference<>(episodeFragment);
        }

        @Override
        protected Episode doInBackground(Episode... episodes) {
            Episode episode = episodes[0];
            Context context = contextWeakReference.get();
            if (episode.getUri() != null && context != null) {
                if (episode.getDownloadStatus() == 1) {
                    // Cancelling takes two steps: a broadcast with the cancel action, then
                    // stopping DownloadService.
                    Intent cancel = new Intent("com.lantetor.navcasts.ACTION_CANCEL");
                    context.sendBroadcast(cancel);
                    Intent intent = new Intent(context, DownloadService.class);
                    context.stopService(intent);
                }
                episode.delete(context);

                Episode matchingEpisode = Episode.GetMatchingEpisodeFromLibrary(episode,
                        ((MainActivity) context).getPodcastLibrary());

                if (matchingEpisode != null) {
                    // When a library match exists, its URI and status are cleared so the library
                    // no longer lists the episode as downloaded. onPostExecute ignores the
                    // returned episode and only reports a progress of 0.
                    episode = matchingEpisode;
                    episode.setUri(null);
                    episode.setDownloadStatus(0);
                }
            }

            return episode;
        }

        @Override
        protected void onPostExecute(Episode episode) {
            EpisodeFragment episodeFragment = episodeFragmentWeakReference.get();
            if (episodeFragment != null) {
                episodeFragment.updateDownloadProgress(0, true);
            }
        }
    }

    /**
     * Hands the episode to MainActivity.addEpisode, marks it unplayed and shows a short toast at
     * the bottom of the screen.
     */
    private class AddClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if ( getActivity() != null ) {
                ((MainActivity)getActivity()).addEpisode(episode);
                episode.setPlayed(getActivity(), false);
                String text = getActivity().getString(R.string.episode_added);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        }
    }

    private class PlayedClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The new state is drawn at once. Saving it, updating storage and refreshing podcasts
            // run on a background executor with the application context, so that work does not
            // depend on this fragment staying attached.
            final boolean played = !episode.getPlayed();

            updatePlayedButton(played);
            updateDownloadButton();

            AsyncTask.execute(() -> {
                episode.setPlayed(App.getAppContext(), played);
                StorageUtil storage = new StorageUtil(App.getAppContext());
                storage.updateEpisode(episode);
                UpdateHelper.UpdatePodcasts(App.getAppContext(), episode);
            });
        }
    }

    private class DownloadTouchListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {

            // With no active network, a tap only shows a toast; if the connectivity service is
            // unavailable, the tap does nothing.
            ConnectivityManager cm = (ConnectivityManager) App.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                if (activeNetwork == null) {
                    Toast.makeText(App.getAppContext(), "No network available.", Toast.LENGTH_SHORT).show();
                } else {
                    checkPermissions();
                }
            }

            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {

            // GestureDetector does not also report a single tap after a long press, so this sends
            // the download to the watch without starting one on the phone.
            DataListenerService.SendDownload(App.getAppContext(), episode);

            Toast.makeText(App.getAppContext(), "Sent download message to watch",
                    Toast.LENGTH_SHORT).show();

            Feedback.vibrate();

            super.onLongPress(e);
        }
    }

    private class PlayedTouchListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            // Plays through MainActivity and marks the episode unplayed; nothing happens if the
            // fragment is detached.
            if (getActivity() != null) {
                ((MainActivity)getActivity()).playEpisode(episode);
                episode.setPlayed(getActivity(), false);
            }
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent e) {

            // Sends the play request to the watch instead of playing on the phone, then confirms
            // with a toast and a vibration.
            DataListenerService.SendPlay(App.getAppContext(), episode);

            Toast.makeText(App.getAppContext(), "Sent play message to watch",
                    Toast.LENGTH_SHORT).show();

            Feedback.vibrate();

            super.onLongPress(e);
        }
    }
}
