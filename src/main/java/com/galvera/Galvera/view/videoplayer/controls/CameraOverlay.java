package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.config.ConfigStore;
import com.galvera.Galvera.data.session.EncoderTrack;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.State;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;

import java.util.List;

/**
 * Plays the session's face-cam commentary in a small box over the editor's video: it starts at
 * the video's position when the video starts and pauses otherwise.
 */
public final class CameraOverlay extends PlayerOverlay implements SurfaceHolder.Callback {
    private final SurfaceView view;
    private MediaPlayer camPlayer;

    public CameraOverlay(Context context) {
        super(context);
        view = new SurfaceView(context);
        view.setZOrderMediaOverlay(true);
        view.getHolder().addCallback(this);
        LayoutParams params = new LayoutParams(ConfigStore.dpToPx(160), ConfigStore.dpToPx(120));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
    }

    /**
     * Opens the camera track that matches the screen track playing (trimmed or not).
     */
    @Override
    public void onAttached(GalveraGenericVideoPlayerView player) {
        VideoEditorView editor = (VideoEditorView) player;
        List<String> paths = editor.getSession().getPaths(editor.screenTrimmed ? EncoderTrack.CAMERA_TRIMMED : EncoderTrack.CAMERA);
        if (paths.size() > 0) {
            camPlayer = new MediaPlayer();
            try {
                camPlayer.setDataSource(paths.get(0));
                camPlayer.prepare();
            } catch (Exception e) {
                DeviceLog.error("Could not open face cam commentary: " + e.getMessage());
                camPlayer.release();
                camPlayer = null;
            }
        }
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, State state) {
        super.onStateChanged(player, state);
        if (camPlayer == null) {
            return;
        }
        if (state == State.STARTED) {
            camPlayer.seekTo(player.getCurrentPosition());
            camPlayer.start();
        } else if (camPlayer.isPlaying()) {
            camPlayer.pause();
        }
    }

    @Override
    public void onDetached(GalveraGenericVideoPlayerView player) {
        if (camPlayer != null) {
            camPlayer.release();
            camPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camPlayer != null) {
            camPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camPlayer != null) {
            camPlayer.setDisplay(null);
        }
    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    public String getPluginName() {
        return "cameraoverlay";
    }
}
