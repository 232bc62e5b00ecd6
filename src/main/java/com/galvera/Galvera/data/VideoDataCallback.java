package com.galvera.Galvera.data;

/**
 * Receives news about a VideoData. Each implementer overrides the one method it needs, so both
 * have empty default bodies.
 */
public interface VideoDataCallback {
    /**
     * Called by VideoData.load with the video's info and its stream URLs, best quality first.
     */
    default void onVideoReady(VideoInfo videoInfo, String[] videoList) {}

    /**
     * Called on the callbacks registered with VideoData.addCallback.
     */
    default void onPlaybackEvent(VideoInfo videoInfo, String[] events) {}
}
