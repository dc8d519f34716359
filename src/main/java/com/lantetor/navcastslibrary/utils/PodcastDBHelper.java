/*
 * Stores podcasts and their episodes in a two-table SQLite database and exposes insert, update,
 * delete and query methods over it. Every method goes through getDb, which reuses one static
 * connection shared by all instances of the helper and reopens it after close. Podcasts are keyed
 * by their own id, while each episode row links to its podcast through the podcast column. Queries
 * return raw Cursors, which callers must close, and most writes catch IllegalStateException and
 * report it by printing the stack trace or returning false.
 */
package com.lantetor.navcastslibrary.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lantetor.navcastslibrary.model.Episode;
import com.lantetor.navcastslibrary.model.Podcast;

import net.vrallev.android.cat.Cat;

public class PodcastDBHelper extends SQLiteOpenHelper
{
    /**
     * onCreate, onUpgrade and insertPodcast spell these same column names as string literals, so
     * renaming a constant here also means changing that SQL and those keys.
     */
    public static final String PODCAST_TABLE_NAME = "podcast";
    public static final String PODCAST_COLUMN_ID = "_id";
    public static final String PODCAST_COLUMN_NAME = "name";
    public static final String PODCAST_COLUMN_ARTIST = "artist";
    public static final String PODCAST_COLUMN_DESCRIPTION = "description";
    public static final String PODCAST_COLUMN_IMAGE = "small_image";
    public static final String PODCAST_COLUMN_FEED = "feed";
    public static final String PODCAST_COLUMN_PRIMARY_COLOR = "primary_color";
    public static final String PODCAST_COLUMN_ACCENT_COLOR = "accent_color";
    public static final String PODCAST_COLUMN_AUTO_DOWNLOAD = "auto_download";

    public static final String EPISODE_TABLE_NAME = "episode";
    public static final String EPISODE_COLUMN_ID = "_id";
    public static final String EPISODE_COLUMN_TITLE = "title";
    public static final String EPISODE_COLUMN_PODCAST = "podcast";
    public static final String EPISODE_COLUMN_DESCRIPTION = "description";
    public static final String EPISODE_COLUMN_URL = "url";
    public static final String EPISODE_COLUMN_URI = "uri";
    public static final String EPISODE_COLUMN_DATE = "date";
    public static final String EPISODE_COLUMN_DATE_LONG = "date_long";
    public static final String EPISODE_COLUMN_POSITION = "position";
    public static final String EPISODE_COLUMN_DURATION = "duration";
    public static final String EPISODE_COLUMN_PLAYED = "played";
    public static final String EPISODE_COLUMN_DOWNLOAD_STATUS = "download_status";
    public static final String EPISODE_COLUMN_DOWNLOAD_ID = "download_id";

    public static final String DATABASE_NAME = "Podcasts.db";
    /**
     * Static, so one connection is shared by every helper instance in the process; closing it from
     * any instance affects all of them until the next getDb call reopens it.
     */
    private static SQLiteDatabase db;
    private Context context;

    /**
     * Opening the writable database is what makes SQLiteOpenHelper run onCreate or onUpgrade; a
     * handle that has been closed is replaced, not reused.
     */
    private SQLiteDatabase getDb() {
        if( db == null || !db.isOpen() ) db = this.getWritableDatabase();
        return db;
    }

    /**
     * Raising this number makes onUpgrade run on existing installs, so each new value needs a
     * matching oldVersion branch there, while onCreate must still build the full current schema.
     */
    private static final int DATABASE_VERSION = 3;

    public PodcastDBHelper(Context context)
    {
        super(context, DATABASE_NAME ,null, DATABASE_VERSION);
        this.context = context;
        // Opening here runs any pending create or upgrade when the helper is constructed, not on
        // the first query.
        getDb();
    }

    /**
     * Closes the shared static connection, not just this instance's; the next call to any method
     * reopens it through getDb.
     */
    @Override
    public synchronized void close() {
        getDb().close();
    }

    // 1. Create the Database
    public void onCreate(SQLiteDatabase db)
    {
        // Fresh installs get every column at once, including auto_download and date_long, so
        // onUpgrade never runs for them.
        db.execSQL(
                "CREATE TABLE " + PODCAST_TABLE_NAME +
                        "(_id INTEGER PRIMARY KEY, name TEXT, artist TEXT, description TEXT, small_image TEXT, feed TEXT, primary_color INTEGER, accent_color INTEGER, auto_download INTEGER)"
        );

        db.execSQL(
                "CREATE TABLE " + EPISODE_TABLE_NAME +
                        "(_id INTEGER PRIMARY KEY, title TEXT, podcast INTEGER, description TEXT, url TEXT, uri TEXT, date TEXT, position FLOAT, duration FLOAT, played INTEGER, download_status INTEGER, download_id INTEGER, date_long LONG)"
        );
    }

    // 2. Handle version changes
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The steps are cumulative: a version 1 database runs both blocks in order, while a
        // version 2 database runs only the second. DEFAULT 0 leaves existing podcasts with
        // auto_download off.
        if( oldVersion < 2 ) {
            db.execSQL(
                    "ALTER TABLE " + PODCAST_TABLE_NAME +
                            " ADD COLUMN auto_download INTEGER DEFAULT 0"
            );
        }
        if( oldVersion < 3 ) {
            db.execSQL(
                    "ALTER TABLE " + EPISODE_TABLE_NAME +
                            " ADD COLUMN date_long LONG DEFAULT 0"
            );
            // Backfills date_long for every existing episode by parsing its text date as a number;
            // this must follow the ALTER TABLE because the update writes into the new column.
            Cursor cursor = db.rawQuery("SELECT * FROM episode", null);
            int idIndex = cursor.getColumnIndex("_id");
            int dateIndex = cursor.getColumnIndex("date");
            if (cursor.moveToFirst()) {
                do {
                    int episodeId = cursor.getInt(idIndex);
                    String date = cursor.getString(dateIndex);
                    Cat.d("Converting date string " + date);
                    ContentValues contentValues = new ContentValues();
                    // Stays 0 when the text is not a plain long: "1500000000000" is stored as
                    // 1500000000000, while "Mon, 01 Jan" or a null date makes parseLong throw and
                    // leaves 0.
                    long dateLong = 0;
                    try {
                        dateLong = Long.parseLong(date);
                    } catch (Exception e) {
                        // date wasn't a number
                    }
                    contentValues.put("date_long", dateLong);
                    try {
                        // A failing row is logged and skipped, so the rest of the table is still
                        // converted.
                        db.update("episode", contentValues, "_id = ? ", new String[]{ Integer.toString(episodeId)});
                    } catch (IllegalStateException error) {
                        error.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
     }

    /**
     * Returns false only when the insert throws IllegalStateException, and true otherwise.
     */
    public boolean insertPodcast(Podcast podcast)
    {
        SQLiteDatabase db = getDb();
        ContentValues contentValues = new ContentValues();
        // Because _id comes from the podcast, CONFLICT_REPLACE overwrites any existing row with
        // the same id, so calling this again rewrites a saved podcast. The colors are resolved
        // through the stored context at insert time and saved as integers.
        contentValues.put("_id", podcast.getId());
        contentValues.put("name", podcast.getTitle());
        contentValues.put("artist", podcast.getArtist());
        contentValues.put("description", podcast.getDescription());
        contentValues.put("small_image", podcast.getFullImage());
        contentValues.put("feed",podcast.getPodcastFeed());
        contentValues.put("primary_color", podcast.getPrimaryColor(context));
        contentValues.put("accent_color", podcast.getAccentColor(context));
        if( podcast.getAutoDownload() ) {
            contentValues.put("auto_download", 1);
        } else {
            contentValues.put("auto_download", 0);
        }
        try {
            db.insertWithOnConflict(PODCAST_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * The podcastId argument, not a value read from the episode, fills the podcast column that
     * getEpisodesInPodcast and deletePodcast filter on.
     */
    public boolean insertEpisode(Episode episode, int podcastId)
    {
        SQLiteDatabase db = getDb();
        // No _id is put, so SQLite assigns a fresh row id; with no other unique column,
        // CONFLICT_REPLACE finds no row to replace and each successful call adds a new row.
        ContentValues contentValues = new ContentValues();

        contentValues.put(EPISODE_COLUMN_TITLE, episode.getTitle());
        contentValues.put(EPISODE_COLUMN_PODCAST, podcastId);
        contentValues.put(EPISODE_COLUMN_DESCRIPTION, episode.getDescription() );
        contentValues.put(EPISODE_COLUMN_URL, episode.getUrl() );
        contentValues.put(EPISODE_COLUMN_URI, episode.getUri() );
        contentValues.put(EPISODE_COLUMN_POSITION, episode.getCurrentPosition() );
        contentValues.put(EPISODE_COLUMN_DURATION, episode.getDuration() );
        // Booleans are stored as 1 or 0, matching the "0" and "1" strings that the played queries
        // bind.
        contentValues.put(EPISODE_COLUMN_PLAYED, (episode.getPlayed() ? 1 : 0));
        contentValues.put(EPISODE_COLUMN_DATE, episode.getDateString());
        contentValues.put(EPISODE_COLUMN_DOWNLOAD_STATUS, episode.getDownloadStatus());
        contentValues.put(EPISODE_COLUMN_DOWNLOAD_ID, episode.getDownloadId());
        contentValues.put(EPISODE_COLUMN_DATE_LONG, episode.getDateLong());
        try {
            db.insertWithOnConflict(EPISODE_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
    
    /**
     * Deletes by the episode's id and returns true whenever delete does not throw, even if no row
     * matched.
     */
    public boolean deleteEpisode(Episode episode) {
        SQLiteDatabase db = getDb();
        db.delete(EPISODE_TABLE_NAME,
                EPISODE_COLUMN_ID + " = ?",
                new String[]{ String.valueOf(episode.getId()) });
        return true;
    }

    /**
     * Writes only the playback and download state plus date_long; title, description, url, date
     * and duration keep their inserted values.
     */
    public boolean updateEpisode(Episode episode) {
        try {
            SQLiteDatabase db = getDb();
            ContentValues contentValues = new ContentValues();

            contentValues.put(EPISODE_COLUMN_URI, episode.getUri() );
            contentValues.put(EPISODE_COLUMN_POSITION, episode.getCurrentPosition() );
            contentValues.put(EPISODE_COLUMN_PLAYED, (episode.getPlayed() ? 1 : 0));
            contentValues.put(EPISODE_COLUMN_DOWNLOAD_STATUS, episode.getDownloadStatus());
            contentValues.put(EPISODE_COLUMN_DOWNLOAD_ID, episode.getDownloadId());
            contentValues.put(EPISODE_COLUMN_DATE_LONG, episode.getDateLong());

            try {
                // Returns true once the update runs without throwing, whatever number of rows it
                // changed.
                db.update(EPISODE_TABLE_NAME, contentValues, EPISODE_COLUMN_ID + " = ? ", new String[]{Integer.toString(episode.getId())});
                Cat.d("Successfully updated episode to position " + episode.getCurrentPosition());
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            return false;
        } catch (SQLiteDatabaseLockedException e ) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null instead of a cursor if the query throws IllegalStateException, so callers need
     * a null check.
     */
    public Cursor getAllPodcasts()
    {
        try {
            return getDb().rawQuery("SELECT * FROM " + PODCAST_TABLE_NAME, null);
        } catch ( IllegalStateException e ) {
            e.printStackTrace();
            return null;
        }
    }

    public Cursor getPodcast(int id){
        return getDb().rawQuery(
                "SELECT * FROM " + PODCAST_TABLE_NAME + " WHERE " + PODCAST_COLUMN_ID + " = ? ", new String[]{ Integer.toString(id)});
    }

    public Cursor getEpisode(int id){
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE " + EPISODE_COLUMN_ID + " = ? ", new String[]{ Integer.toString(id)});
    }

    /**
     * A null url returns null without running a query.
     */
    public Cursor getEpisode(String url){
        if (url != null) {
            return getDb().rawQuery(
                    "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE " + EPISODE_COLUMN_URL + " = ? ", new String[]{ url });
        }
        return null;
    }

    /**
     * Ascending date_long lists the oldest episode first; migrated rows whose date did not parse
     * hold 0 and sort ahead of all others.
     */
    public Cursor getEpisodesInPodcast(int id){
        Cat.d("Loading episodes in podcast");
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME + " WHERE " + EPISODE_COLUMN_PODCAST + " = ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ Integer.toString(id)});
    }

    public Cursor getUnPlayedEpisodesInPodcast(int podcastId){
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME +
                        " WHERE " + EPISODE_COLUMN_PODCAST + " = ? AND " + EPISODE_COLUMN_PLAYED + " = ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ Integer.toString(podcastId), "0" });
    }


    public Cursor getPlayedEpisodesInPodcast(int podcastId){
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME +
                        " WHERE " + EPISODE_COLUMN_PODCAST + " = ? AND " + EPISODE_COLUMN_PLAYED + " = ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ Integer.toString(podcastId), "1" });
    }

    /**
     * In progress here means not marked played and holding a stored position above 0, across all
     * podcasts.
     */
    public Cursor getEpisodesInProgress() {
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME +
                        " WHERE " + EPISODE_COLUMN_PLAYED + " = ? AND " + EPISODE_COLUMN_POSITION + " > ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ "0", "0" }
        );
    }

    /**
     * Matches only rows whose download_status is exactly 4.
     */
    public Cursor getDownloadedEpisodes() {
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME +
                        " WHERE " + EPISODE_COLUMN_DOWNLOAD_STATUS + " = ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ Integer.toString(4) });
    }

    /**
     * Returns every unplayed episode from every podcast, oldest first, which includes all rows
     * that getEpisodesInProgress returns.
     */
    public Cursor getNewReleases() {
        return getDb().rawQuery(
                "SELECT * FROM " + EPISODE_TABLE_NAME +
                        " WHERE " + EPISODE_COLUMN_PLAYED + " = ? ORDER BY " + EPISODE_COLUMN_DATE_LONG + " ASC",
                new String[]{ "0" });
    }

    /**
     * Removes the podcast row, then every episode whose podcast column holds the same id; the
     * schema has no foreign key, so this second delete is what clears them. An
     * IllegalStateException from either delete is printed and swallowed, so the caller gets no
     * signal.
     */
    public void deletePodcast(Integer id) {
        SQLiteDatabase db = getDb();
        try {
            db.delete(PODCAST_TABLE_NAME,
                    PODCAST_COLUMN_ID + " = ? ",
                    new String[]{Integer.toString(id)});
            db.delete(EPISODE_TABLE_NAME,
                    EPISODE_COLUMN_PODCAST + " = ? ",
                    new String[]{Integer.toString(id)});
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does the same delete as deleteEpisode(Episode) but takes a raw id; a null Integer unboxes in
     * Integer.toString and throws NullPointerException.
     */
    public void deleteEpisode(Integer id) {
        SQLiteDatabase db = getDb();
        db.delete(EPISODE_TABLE_NAME,
                EPISODE_COLUMN_ID + " = ? ",
                new String[]{ Integer.toString(id) });
    }

}
