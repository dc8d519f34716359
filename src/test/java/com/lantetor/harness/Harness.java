package com.lantetor.harness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.lantetor.navcastslibrary.App;
import com.lantetor.navcastslibrary.model.PodcastLibrary;
import com.lantetor.navcastslibrary.services.MediaPlayerService;
import com.lantetor.navcastslibrary.utils.SettingsUtil;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for runs and tests: the catalog stand-in with the iTunes hosts mapped onto it, a
 * bound MediaPlayerService (Robolectric hands bindService no binder by itself), audio that
 * Robolectric's MediaPlayer can "play", and waiting for the app's worker threads.
 */
public final class Harness {
    private Harness() {
    }

    /**
     * Drops what an earlier test in this JVM left in static fields: PodcastDBHelper's one connection,
     * still open on that test's database file, FileProvider's roots in that test's data folder,
     * SettingsUtil's cached settings, PodcastLibrary's lists and Glide, bound to that test's app.
     */
    public static void fresh() {
        App.getDatabase().close();
        SettingsUtil.INSTANCE.init();
        new PodcastLibrary().setPodcasts(new ArrayList<>());
        new PodcastLibrary().setPlaylist(new ArrayList<>());
        try {
            // Glide is dropped, not torn down: tearDown stops its engine, and an earlier test's screen may still start a load on it.
            Field glide = Glide.class.getDeclaredField("glide");
            glide.setAccessible(true);
            glide.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts afresh with the catalog and lets the app bind its player; returns the catalog's base URL. */
    public static String start() {
        fresh();
        String base = Catalog.start();
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        Intent bind = new Intent(app, MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.onBind(bind));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
        return base;
    }

    /** Lets MediaPlayer "play" this source (an URL or file path) for durationMs. */
    public static void playable(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Runs the main looper until the condition holds or 30 s have passed; returns the condition. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts of the visible TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
