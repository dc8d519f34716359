package com.lantetor.navcastslibrary.media;

/**
 * Callback reporting buffered percentage, current position and duration of the playing media.
 */
public interface ProgressUpdateListener {
    void onProgressUpdate(long bufferedPercent, long position, long duration);
}
