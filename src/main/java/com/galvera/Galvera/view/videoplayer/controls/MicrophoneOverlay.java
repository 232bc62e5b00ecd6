package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.session.EncoderTrack;
import com.galvera.Galvera.device.DeviceLog;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView.State;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.VideoEditorView;

import java.util.List;

/**
 * Plays the session's microphone commentary along with the editor's video: it starts at the
 * video's position when the video starts and pauses otherwise.
 */
public final class MicrophoneOverlay extends PlayerOverlay {
    private final ImageView view;
    private MediaPlayer audioPlayer;

    public MicrophoneOverlay(Context context) {
        super(context);
        view = new ImageView(context);
        view.setImageResource(R.drawable.galvera_video_icon_audio_commentary);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        view.setLayoutParams(params);
    }

    /**
     * Opens the microphone track that matches the screen track playing (trimmed or not).
     */
    @Override
    public void onAttached(GalveraGenericVideoPlayerView player) {
        VideoEditorView editor = (VideoEditorView) player;
        List<String> paths = editor.getSession().getPaths(editor.screenTrimmed ? EncoderTrack.MICROPHONE_TRIMMED : EncoderTrack.MICROPHONE);
        if (paths.size() > 0) {
            audioPlayer = new MediaPlayer();
            try {
                audioPlayer.setDataSource(paths.get(0));
                audioPlayer.prepare();
            } catch (Exception e) {
                DeviceLog.error("Could not open microphone commentary: " + e.getMessage());
                audioPlayer.release();
                audioPlayer = null;
            }
        }
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, State state) {
        super.onStateChanged(player, state);
        if (audioPlayer == null) {
            return;
        }
        if (state == State.STARTED) {
            audioPlayer.seekTo(player.getCurrentPosition());
            audioPlayer.start();
        } else if (audioPlayer.isPlaying()) {
            audioPlayer.pause();
        }
    }

    @Override
    public void onDetached(GalveraGenericVideoPlayerView player) {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    public View getContentView() {
        return view;
    }

    @Override
    public String getPluginName() {
        return "microphoneoverlay";
    }
}
