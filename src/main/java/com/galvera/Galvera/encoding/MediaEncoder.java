/*
 * Wraps one MediaCodec encoder for a single track, video or audio, built from settings read
 * through GalveraNativeBridge. The expected order is: initialize picks the codec from CodecSupport
 * and builds the format; configureCodec creates and configures the codec; in surface mode,
 * createSurface wraps the codec's input Surface in an EglSurfaceHolder; startEncoder starts the
 * codec and resets timestamp state. After that, getInputBuffer, getInputIndex and queueInputBuffer
 * feed frames, signalEndOfStream sends end of stream, and release frees the codec. In surface mode
 * frames are drawn with GL and queueInputBuffer stamps and swaps the EGL surface; otherwise the
 * codec's input ByteBuffers are dequeued and queued.
 */
package com.galvera.Galvera.encoding;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.view.Surface;

import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.DeviceLog;

import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
@TargetApi(16) public final class MediaEncoder
{
    int muxerTrackIndex = 0;
    public int trackType = -1;
    public boolean enabled = false;

    MediaCodec codec = null;
    MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    ByteBuffer[] outputBuffers = null;
    public int inputIndex = -1;

    MediaFormat format = null;
    private MediaFormat savedFormat = null;
    private MediaCodecInfo codecInfo = null;
    private String mimeType = null;

    /**
     * Timestamps are in microseconds; -1 means no frame has been accepted since startEncoder.
     */
    public long firstTimestamp = -1;
    public long lastTimestamp = -1;
    long prevTimestamp = -1;
    public long durationUs = 0;

    public boolean eosSignaled = false;
    public boolean stopped = false;
    boolean sawSyncFrame = false;

    /**
     * The session is held weakly, so the encoder does not keep it reachable.
     */
    private WeakReference<EncoderSession> sessionRef = null;
    /**
     * Serialises queueInputBuffer so the timestamp check and the update that follows it stay
     * together.
     */
    private Object lock = new Object();
    private boolean useSurface = false;
    private EglSurfaceHolder eglHolder = null;
    /**
     * A direct 512-byte buffer that getInputBuffer returns in surface mode, so callers get a
     * non-null buffer even though frame data goes through GL.
     */
    private ByteBuffer surfaceBuffer = null;

    public MediaEncoder(EncoderSession session)
    {
        if (sessionRef == null && session != null)
        {
            sessionRef = new WeakReference<EncoderSession>(session);
        }
    }

    /**
     * After a reset to -1, the first call fixes firstTimestamp, and every call moves
     * lastTimestamp.
     */
    private void updateTimestamps(long timeStamp)
    {
        if (firstTimestamp == -1)
        {
            firstTimestamp = timeStamp;
        }

        lastTimestamp = timeStamp;
    }

    public final void queueInputBuffer(int bufferIndex, int size, long timeStamp, int flags)
    {
        if (codec != null && !eosSignaled)
        {
            synchronized (lock)
            {
                try
                {
                    // Only strictly increasing timestamps are accepted: with lastTimestamp 33333,
                    // a frame at 33333 is dropped and the state stays unchanged.
                    if (lastTimestamp < timeStamp)
                    {

                        if (useSurface && eglHolder != null)
                        {
                            // EGL presentation time is in nanoseconds, so 33333 µs becomes
                            // 33333000 ns.
                            EGLExt.eglPresentationTimeANDROID(eglHolder.display, eglHolder.surface, timeStamp * 1000L);
                            
                            // A surface has no input buffer to carry the flag, so end of stream
                            // goes through signalEndOfInputStream instead of a buffer swap.
                            if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            {
                                codec.signalEndOfInputStream();
                            }
                            else
                            {
                                EGL14.eglSwapBuffers(eglHolder.display, eglHolder.surface);
                            }
                            
                            // Also runs for the end-of-stream marker, which signalEndOfStream
                            // detects through lastTimestamp.
                            updateTimestamps(timeStamp);
                        }
                        else if (!useSurface)
                        {
                            // When surface mode is on but eglHolder is null, neither branch runs,
                            // so the frame is dropped and the timestamps stay unchanged.
                            codec.queueInputBuffer(bufferIndex, 0, size, timeStamp, flags);
                            updateTimestamps(timeStamp);
                        }

                    }
                    else
                    {
                        new StringBuilder("queueInputBuffer ").append(trackType).append(" timeStamp invalid: ")
                                .append(lastTimestamp).append(" > ").append(timeStamp);
                    }
                }
                catch (Exception e)
                {
                    // The timestamps are updated only after the codec call, so a failed call
                    // leaves lastTimestamp unchanged.
                    DeviceLog.error("queueInputBuffer " + trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
                }
            }
        }
        else if (!eosSignaled)
        {
            new StringBuilder("queueInputBuffer ").append(trackType).append(" EOS was already signaled");
        }
    }

    /**
     * Creates the codec by name only once and reuses it later; before initialize, codecInfo is
     * null, and the resulting exception makes this return false.
     */
    public final boolean configureCodec()
    {
        boolean success = true;

        try
        {
            if (codec == null)
            {
                codec = MediaCodec.createByCodecName(codecInfo.getName());
            }

            // Reapplies the format that initialize saved.
            this.format = savedFormat;

            codec.configure(this.format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            if (useSurface)
            {
                // Sets the flag that tells the native side a surface can now be made;
                // createSurface clears it.
                GalveraNativeBridge.setBoolean("ready-for-surface", true);
            }
        }
        catch (Exception e)
        {
            new StringBuilder("Error configuring ").append(trackType).append(" MediaCodec: ")
                    .append(e.getCause()).append(", ").append(e.getMessage());
            success = false;
        }

        return success;
    }

    public final boolean initialize(int type)
    {
        // 0 = video track, 1 = audio track
        if (type == 0)
        {
            trackType = type;

            // Only the video branch sets surface mode, so an audio encoder keeps the prior value,
            // which is false on a new instance.
            this.useSurface = GalveraNativeBridge.getBoolean("encoder-has-surface", false);

            if (CodecSupport.videoCodec != null && CodecSupport.videoCodec.codecInfo != null)
            {
                this.codecInfo = CodecSupport.videoCodec.codecInfo;
                this.mimeType = CodecSupport.videoCodec.mimeType;

                // Width, height, color format, stride and slice-height default to 0 when the
                // bridge has no value.
                this.format = MediaFormat.createVideoFormat(mimeType,
                        GalveraNativeBridge.getInt("width", 0),
                        GalveraNativeBridge.getInt("height", 0));

                this.format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        GalveraNativeBridge.getInt("color-format", 0));
                // The defaults are 3072000 bits per second, 30 frames per second and a key frame
                // every 1 second.
                this.format.setInteger(MediaFormat.KEY_BIT_RATE,
                        GalveraNativeBridge.getInt("bitrate", 3072000));
                this.format.setInteger(MediaFormat.KEY_FRAME_RATE,
                        GalveraNativeBridge.getInt("frame-rate", 30));
                this.format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                        GalveraNativeBridge.getInt("i-frame-interval", 1));
                this.format.setInteger("stride",
                        GalveraNativeBridge.getInt("stride", 0));
                this.format.setInteger("slice-height",
                        GalveraNativeBridge.getInt("slice-height", 0));
            }
            else
            {
                DeviceLog.warning("Unable to find an appropriate codec for video");
                return false;
            }
        }
        else if (type == 1)
        {
            trackType = type;

            if (CodecSupport.audioCodec != null && CodecSupport.audioCodec.codecInfo != null)
            {
                this.codecInfo = CodecSupport.audioCodec.codecInfo;
                this.mimeType = CodecSupport.audioCodec.mimeType;

                this.format = MediaFormat.createAudioFormat(this.mimeType,
                        GalveraNativeBridge.getInt("sample-rate", 44100),
                        GalveraNativeBridge.getInt("channel-count", 2));

                // Audio uses a fixed HE-AAC profile, 64000 bits per second and a 16384-byte
                // maximum input size; only the sample rate and channel count come from the bridge.
                this.format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectHE);
                this.format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
                this.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            }
            else
            {
                DeviceLog.warning("Unable to find an appropriate codec for audio");
                return false;
            }
        }
        else
        {
            return false;
        }

        // codecInfo is non-null here because both branches return early without it.
        DeviceLog.info("Initialized: type=" + trackType + " codec=" + codecInfo.getName() + " format=" + format);

        this.savedFormat = this.format;

        return true;
    }

    /**
     * In surface mode, creates a temporary input Surface, shows it to the bridge under
     * "evaluate-surface", then removes the key and releases the Surface. Outside surface mode it
     * returns true and does nothing. It needs a configured codec that has not yet started.
     */
    public final boolean evaluateSurface()
    {
        boolean success=true;
        try
        {
            if (this.useSurface)
            {
                Surface tempSurface = codec.createInputSurface();

                if (tempSurface != null)
                {
                    GalveraNativeBridge.setObject("evaluate-surface", tempSurface);
                    GalveraNativeBridge.removeKey("evaluate-surface");

                    tempSurface.release();
                }

            }
        }
        catch (Exception e)
        {
            DeviceLog.error("Error configuring surface " + trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * Must run on a thread with the intended EGL context current, because that context becomes
     * both the parent and the map key.
     */
    public final boolean createSurface()
    {
        boolean success = true;
        try
        {
            if (this.useSurface)
            {
                Surface surface = codec.createInputSurface();

                EGLContext currentContext = EGL14.eglGetCurrentContext();

                // register refuses a key that already exists, so an old holder for this context is
                // destroyed first.
                if (EglSurfaceHolder.forContext(currentContext) != null)
                {
                    EglSurfaceHolder.destroy(currentContext);
                }

                EglSurfaceHolder.register(currentContext, surface);
                // register's result is ignored; eglHolder is read back from the map and is null if
                // no holder was stored.
                eglHolder = EglSurfaceHolder.forContext(currentContext);
                surfaceBuffer = ByteBuffer.allocateDirect(512);

                GalveraNativeBridge.setBoolean("ready-for-surface", false);
            }
        }
        catch (Exception e)
        {
            DeviceLog.error("Error creating surface " + trackType + " MediaCodec: " + e.getCause() + ", " + e.getMessage());
            success = false;
        }

        return success;
    }

    /**
     * In surface mode, waits up to 100 × 15 ms = 1.5 s for eglHolder, then starts the codec anyway
     * after a timeout or an interrupt.
     */
    public final boolean startEncoder()
    {
        if (useSurface)
        {
            int tempCounter = 0;

            while (eglHolder == null && tempCounter < 100)
            {
                try
                {
                    tempCounter++;
                    Thread.sleep(15);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            }

        }

        try
        {
            codec.start();
        }
        catch (Exception e)
        {
            new StringBuilder("Error starting ").append(trackType).append(" encoder: ")
                    .append(e.getCause()).append(", ").append(e.getMessage());
            return false;
        }

        // Indexes returned by dequeueInputBuffer select entries in inputBuffers.
        this.inputBuffers = codec.getInputBuffers();
        outputBuffers = null;

        try
        {
            this.outputBuffers = codec.getOutputBuffers();
        }
        catch (Exception e)
        {
            return false;
        }

        bufferInfo = new MediaCodec.BufferInfo();
        eosSignaled = false;
        stopped = false;
        sawSyncFrame = false;

        // With both timestamps at -1, signalEndOfStream does nothing until a frame has been
        // queued.
        this.firstTimestamp = -1;
        this.updateTimestamps(-1);
        this.prevTimestamp = -1;

        return true;
    }

    /**
     * Returns true even when nothing is sent: no codec, no frame yet, end of stream already sent,
     * or no input buffer within 10000 µs. Returns false only when dequeueing fails or the marker
     * is not accepted.
     */
    public final boolean signalEndOfStream()
    {
        if (codec != null && lastTimestamp != -1 && !eosSignaled)
        {
            try
            {
                if (this.useSurface)
                {
                    // Surface mode has no input buffer; index 0 only passes the check below, and
                    // queueInputBuffer ignores it.
                    inputIndex = 0;
                }
                else
                {
                    inputIndex = codec.dequeueInputBuffer(10000L);
                }
            }
            catch (Exception e)
            {
                new StringBuilder("dequeueInputBuffer ").append(trackType).append(" MediaCodec: ")
                        .append(e.getCause()).append(", ").append(e.getMessage());
                return false;
            }

            if (this.inputIndex >= 0)
            {
                try
                {
                    // The marker is stamped 100000 µs after the last frame so it passes the
                    // strictly increasing check: 5000000 becomes 5100000.
                    long eosTimestamp = lastTimestamp + 100000L;
                    this.queueInputBuffer(inputIndex, 0, eosTimestamp,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    // lastTimestamp reaches eosTimestamp only when the codec took the marker.
                    if (lastTimestamp != eosTimestamp)
                    {
                        return false;
                    }
                    eosSignaled = true;
                }
                catch (Exception e)
                {
                    return false;
                }

                new StringBuilder("Flushing ").append(trackType).append(" encoder: firstTimestamp=")
                        .append(firstTimestamp).append(" lastTimestamp=").append(lastTimestamp);
            }
            else
            {
                new StringBuilder("Flushing ").append(trackType).append(" encoder: _inputIndex not valid: ")
                        .append(inputIndex);
            }
        }

        return true;
    }

    /**
     * Only drops the eglHolder reference; the EGL surface and context stay registered until
     * EglSurfaceHolder.destroy is called for their parent context.
     */
    public final boolean release()
    {
        if (codec != null)
        {
            codec.release();
            codec = null;
        }

        if (eglHolder != null)
        {
            eglHolder = null;
        }

        if (surfaceBuffer != null)
        {
            surfaceBuffer = null;
        }

        return true;
    }

    /**
     * In surface mode, binds the holder's context and surface on the calling thread so the caller
     * can draw, and returns surfaceBuffer. Otherwise it reuses a non-negative inputIndex or
     * dequeues with a 10000 µs wait. It returns the cleared codec buffer, or null if none is
     * available or an error occurs.
     */
    public final ByteBuffer getInputBuffer()
    {
        ByteBuffer tempBuffer = null;

        try
        {
            if (this.useSurface)
            {
                if (eglHolder != null)
                {
                    if (!EGL14.eglMakeCurrent(eglHolder.display, eglHolder.surface, eglHolder.surface, eglHolder.context))
                    {
                        // The exception is caught below, so a failed bind yields null.
                        throw new RuntimeException("eglMakeCurrent failed");
                    }

                    tempBuffer = surfaceBuffer;
                }
            }
            else
            {
                if (inputIndex < 0)
                {
                    inputIndex = codec.dequeueInputBuffer(10000L);
                }

                if (inputIndex >= 0)
                {
                    tempBuffer = this.inputBuffers[inputIndex];
                    ((Buffer) tempBuffer).clear();
                }
            }
        }
        catch (Exception e)
        {
            new StringBuilder("dequeueInputBuffer ").append(trackType).append(" MediaCodec: ")
                    .append(e.getCause()).append(", ").append(e.getMessage());
        }

        return tempBuffer;
    }

    /**
     * In surface mode always reports 0; otherwise returns the index from the last dequeue, which
     * is -1 when none was available.
     */
    public final int getInputIndex()
    {
        if (this.useSurface)
        {
            inputIndex = 0;
        }

        return inputIndex;
    }
}
