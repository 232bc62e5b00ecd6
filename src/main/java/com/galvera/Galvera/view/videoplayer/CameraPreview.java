/*
 * Shows a camera's live preview on a SurfaceView and restarts it whenever the surface changes. The
 * constructor registers the view as its own holder callback. surfaceChanged then stops the
 * preview, attaches the holder and the given parameters, and starts it again, while surface
 * creation and destruction do nothing. Two static flags, set and read from outside, hold recording
 * state shared by every instance.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galvera.Galvera.device.DeviceLog;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static, so there is one value for the whole process rather than one per preview; only the
     * setter below changes it.
     */
    private static boolean recording;
    private static boolean successRecording;

    private Camera camera;
    private SurfaceHolder holder;
    private Camera.Parameters parameters;

    public CameraPreview(Context context, Camera camera, Camera.Parameters parameters) {
        super(context);

        this.camera = camera;
        this.parameters = parameters;

        holder = this.getHolder();
        holder.addCallback(this);
    }

    public static boolean isRecording() { return recording; }
    public static boolean getSuccessRecording() { return successRecording; }

    public static void setRecording(boolean value) { recording = value; }
    public static void setSuccessRecording(boolean value) { successRecording = value; }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (this.holder.getSurface() != null) {
            try {
                // Any exception from stopping is ignored so that the restart below still runs.
                camera.stopPreview();
            } catch (Exception e) {
            }

            // Set preview and parameters
            try {
                // The display must be set before startPreview. A failure here leaves the preview
                // off and is logged.
                camera.setPreviewDisplay(holder);
                camera.setParameters(this.parameters);
                camera.startPreview();
            } catch (Exception e) {
                DeviceLog.error("Could not start camera preview: " + e.getMessage());
            }
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) { }
}
