/*
 * Integer constants naming player states: idle, connecting, playing, paused and ended.
 */
package com.lantetor.navcastslibrary.media;

public class MediaPlayerState {
    public static final int STATE_IDLE        = 1;
    public static final int STATE_CONNECTING  = 2;
    public static final int STATE_PLAYING     = 3;
    public static final int STATE_PAUSED      = 4;
    public static final int STATE_ENDED       = 5;
}
