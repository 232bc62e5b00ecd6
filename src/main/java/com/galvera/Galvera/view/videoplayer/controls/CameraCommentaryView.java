package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;

/**
 * Records a face-cam commentary over the screen recording.
 */
public final class CameraCommentaryView extends PlayerOverlay {
    private final FrameLayout view;
    /**
     * Whether a wired headset was connected when the commentary was set up.
     */
    public final boolean headsetConnected;

    public CameraCommentaryView(Context context, boolean headsetConnected) {
        super(context);
        this.headsetConnected = headsetConnected;
        view = new FrameLayout(context);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onAttached(GalveraGenericVideoPlayerView player) {
        throw new UnsupportedOperationException("face cam commentary recording: not yet");
    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    public String getPluginName() {
        return "cameracommentary";
    }
}
