/*
 * Shows guided hints over screen controls with the ShowcaseView library. showStartHints chains
 * three hints, for the sync button, the search bar and the more button, and builds each one when
 * the previous one hides. It runs only when a stored preference marks the first run.
 * showFirstEpisodeHints chains three hints on the newest episode screen in the same way, gated by
 * a check from the shared library. Every hint hides its button and is dismissed by a touch outside
 * it.
 */
package com.lantetor.navcasts.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.SimpleShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.lantetor.navcasts.R;

public class TutorialUtil {

    /**
     * Cached first-run answer; it stays null until isFirstTime reads the preference.
     */
    private Boolean firstTime = null;
    private Activity activity;

    public TutorialUtil(Activity activity) {
        this.activity = activity;
    }

    public void showStartHints() {
        // Checked before any view is looked up, so later runs skip the hints entirely.
        if (isFirstTime(activity)) {
            final View watchButton = activity.findViewById(R.id.watch_button);
            ViewTarget target = new ViewTarget(watchButton);
            // Shifts the target point by half the view's size, for example by 24 and 24 for a 48
            // by 48 button; before layout the size is 0, so the point does not move.
            target.getPoint().offset(watchButton.getWidth() / 2, watchButton.getHeight() / 2);
            ShowcaseView watchShowcase = new ShowcaseView.Builder(activity)
                    .withMaterialShowcase()
                    .setTarget(target)
                    .setContentTitle("Sync Button")
                    .setContentText("The watch icon indicates the apps connection status with your watch. Tap to force a sync attempt. Podcasts may take some time to sync and require an internet connection.")
                    .hideOnTouchOutside()
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build();
            // With the button hidden, a touch outside is the only way to dismiss the hint, and
            // that dismissal starts the next hint.
            watchShowcase.hideButton();
            watchShowcase.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    // The next hint is built inside the hide callback, so only one overlay shows
                    // at a time.
                    View searchIcon = activity.findViewById(R.id.search_icon);
                    ViewTarget target = new ViewTarget(searchIcon);
                    target.getPoint().offset(searchIcon.getWidth() / 2, searchIcon.getHeight() / 2);
                    ShowcaseView searchShowcase = new ShowcaseView.Builder(activity)
                            .withMaterialShowcase()
                            .setTarget(target)
                            .setContentTitle("Search Bar")
                            .setContentText("Search for new podcasts or episodes in existing subscriptions.")
                            .hideOnTouchOutside()
                            .setStyle(R.style.CustomShowcaseTheme)
                            .build();
                    searchShowcase.hideButton();
                    searchShowcase.setOnShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            View searchMoreButton = activity.findViewById(R.id.search_more_button);
                            ViewTarget target = new ViewTarget(searchMoreButton);
                            target.getPoint().offset(searchMoreButton.getWidth() / 2, searchMoreButton.getHeight() / 2);
                            ShowcaseView moreShowcase = new ShowcaseView.Builder(activity)
                                    .withMaterialShowcase()
                                    .setTarget(target)
                                    .setContentTitle("More")
                                    .setContentText("Select to find more options such as importing existing podcasts.")
                                    .hideOnTouchOutside()
                                    .setStyle(R.style.CustomShowcaseTheme)
                                    .build();
                            // Last hint in the chain; nothing follows when it hides.
                            moreShowcase.hideButton();
                        }

                        // The remaining callbacks are required by the interface and do nothing.
                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                        }

                        @Override
                        public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                        }
                    });
                }

                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

                }
            });
        }
    }

    /**
     * Shows three showcase hints the first time an episode screen opens: play button, then
     * download button, then played button. The buttons are looked up in the newest view in the
     * fragment container, because the lists behind it hold buttons with the same ids.
     */
    public void showFirstEpisodeHints() {
        // This uses a separate flag from showStartHints, read through the library's TutorialUtil,
        // so these hints are gated on their own.
        if (new com.lantetor.navcastslibrary.utils.TutorialUtil().isButtonsFirstTime(activity)) {
            ViewGroup container = activity.findViewById(R.id.container);
            // The container must hold at least one child here, or the lookup gets no view.
            final View episodeView = container.getChildAt(container.getChildCount() - 1);
            // Each later hint is built in the previous hint's hide callback, and all three look
            // their buttons up in the same episodeView captured here.
            showHint(episodeView.findViewById(R.id.play_button), "Play",
                    "Tap to play this episode. Long press to play it on your watch.").setOnShowcaseEventListener(new SimpleShowcaseEventListener() {
                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    showHint(episodeView.findViewById(R.id.download_button), "Download",
                            "Tap to download this episode, and tap again to cancel or delete the download. Long press to download it on your watch.").setOnShowcaseEventListener(new SimpleShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                            // Final hint; no listener is attached, so nothing follows it.
                            showHint(episodeView.findViewById(R.id.played_button), "Played",
                                    "Tap to mark this episode as played or unplayed.");
                        }
                    });
                }
            });
        }
    }

    /**
     * One hint on the view, as showStartHints builds them: without a button, a touch outside
     * dismisses it.
     */
    private ShowcaseView showHint(View view, String title, String text) {
        ViewTarget target = new ViewTarget(view);
        // Uses the same half-size centering offset as showStartHints.
        target.getPoint().offset(view.getWidth() / 2, view.getHeight() / 2);
        ShowcaseView showcase = new ShowcaseView.Builder(activity)
                .withMaterialShowcase()
                .setTarget(target)
                .setContentTitle(title)
                .setContentText(text)
                .hideOnTouchOutside()
                .setStyle(R.style.CustomShowcaseTheme)
                .build();
        showcase.hideButton();
        // Returned so the caller can attach the listener that starts the next hint.
        return showcase;
    }

    private boolean isFirstTime(Context context)
    {
        // The preference is read at most once per instance; later calls return the cached value.
        if (firstTime == null)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("first_time", Context.MODE_PRIVATE);
            // A missing key counts as the first run, because the default is true.
            firstTime = sharedPreferences.getBoolean("firstTime", true);
            // On the first run the flag is saved as false at once, so the next launch sees false
            // even if the hints were never finished, while this instance keeps returning true.
            if (firstTime)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("firstTime", false);
                // apply writes in the background and returns immediately.
                editor.apply();
            }
        }
        return firstTime;
    }

}
