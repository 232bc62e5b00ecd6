package com.galvera.example;

import android.app.Activity;
import android.os.Bundle;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.IGalveraListener;

/**
 * The host's part: a game Activity that starts the SDK and prints each callback it gets.
 */
public class ExampleGameActivity extends Activity implements IGalveraListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Galvera.initSdk(this, this);
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Override public void onGalveraShown() { print("onGalveraShown"); }
    @Override public void onGalveraHidden() { print("onGalveraHidden"); }
    @Override public void onGalveraReadyForRecording(int state) { print("onGalveraReadyForRecording " + state); }
    @Override public void onGalveraRecordingStarted() { print("onGalveraRecordingStarted"); }
    @Override public void onGalveraRecordingStopped() { print("onGalveraRecordingStopped"); }
    @Override public void onGalveraFaceCamSessionStarted() { print("onGalveraFaceCamSessionStarted"); }
    @Override public void onGalveraFaceCamRecordingPermission(int state) { print("onGalveraFaceCamRecordingPermission " + state); }
    @Override public void onGalveraFaceCamSessionStopped() { print("onGalveraFaceCamSessionStopped"); }
    @Override public void onGalveraUploadDidStart(int videoId) { print("onGalveraUploadDidStart " + videoId); }
    @Override public void onGalveraUploadDidProgress(int videoId, double progress) { print("onGalveraUploadDidProgress " + videoId + " " + progress); }
    @Override public void onGalveraUploadDidComplete(int videoId) { print("onGalveraUploadDidComplete " + videoId); }
    @Override public void onGalveraThumbnailReadyAtTextureId(int textureId, int wasUpdated) { print("onGalveraThumbnailReadyAtTextureId " + textureId + " " + wasUpdated); }
    @Override public void onGalveraAccountDidChange() { print("onGalveraAccountDidChange"); }
}
