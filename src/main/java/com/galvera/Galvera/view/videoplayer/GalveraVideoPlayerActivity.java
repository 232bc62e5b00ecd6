/*
 * Activity that plays a video described by a JSON string in the "videoData" extra. onCreate parses
 * it, starts VideoData loading with the activity as its VideoDataCallback, and adds a
 * GalveraPlaybackView showing that video. A malformed string finishes the activity, and a missing
 * one leaves it empty. When onVideoReady is called, the video info is stored as a result under
 * videoInfoResultCode. Back marks the view as closing and leaves fullscreen, pause stops playback,
 * and destroy releases the view.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.AnalyticsEvents;
import com.galvera.Galvera.data.VideoData;
import com.galvera.Galvera.data.VideoDataCallback;
import com.galvera.Galvera.data.VideoInfo;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.BaseWebActivity;

import org.json.JSONObject;

public class GalveraVideoPlayerActivity extends BaseWebActivity implements VideoDataCallback {
    /**
     * Public, static and not final, so any code can change the code under which onVideoReady
     * stores its result.
     */
    public static int videoInfoResultCode = 1;

    private GalveraPlaybackView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = this.getIntent();
        final String videoDataString = intent.getStringExtra("videoData");

        JSONObject jsonData = null;
        if (videoDataString != null) {
            try {
                jsonData = new JSONObject(videoDataString);
            } catch (Exception e) {
                DeviceLog.log("Video data is invalid!");
                // finish does not end onCreate by itself, hence the return right after it.
                this.finish();
                return;
            }
        }

        if (jsonData != null) {
            VideoData videoData = new VideoData(jsonData);
            // load receives this activity as its callback; onVideoReady uses only the VideoInfo it
            // is given, not playerView.
            videoData.load(this);
            playerView = new GalveraPlaybackView(this.getBaseContext());
            addContentView(
                playerView,
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            playerView.setVideo(videoData);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.playerView != null) {
            this.playerView.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	            if (this.playerView != null) {
	                this.playerView.setClosing(true);
	                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	                this.playerView.forceLayout();
	                AnalyticsEvents.sendVideoEvent(this.playerView, "backButtonPressed", null);
	            }
	            break;
	    }

        // The default back handling still runs after the view is marked closing.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.playerView != null && this.playerView.isPlaying()) {
            this.playerView.pause();
        }
    }

    @Override
    public final void onVideoReady(VideoInfo videoInfo, String[] videoList) {
        Bundle data = new Bundle();
        // The info is serialised to JSON text under the key "data".
        data.putString("data", videoInfo.toJson().toString());
        storeResult(videoInfoResultCode, data);
    }
}
