package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.galvera.Galvera.device.DeviceLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Drives either android.media.MediaMuxer or the bundled
 * com.galvera.Galvera.encoding.MediaMuxer through reflection, so the same calls work with
 * either class. Each Method is looked up once and cached in its field.
 */
@TargetApi(16)
public final class MuxerWrapper {
	Object muxerObject = null;
	private String outputPath = null;
	private Class muxerClass = null;
	private Constructor muxerConstructor = null;
	Method startMethod = null;
	private Method stopMethod = null;
	private Method releaseMethod = null;
	private Method addTrackMethod = null;
	Method writeMethod = null;

	public MuxerWrapper(String outputPath) {
		this.outputPath = outputPath;
	}

	/**
	 * Returns the muxer track index, or -1 if the lookup or the call fails.
	 */
	public final int addTrack(MediaFormat mediaFormat) {
		int index = -1;
		
		if (addTrackMethod == null) {
			try {
				addTrackMethod = muxerObject.getClass().getMethod("addTrack", MediaFormat.class);
			}
			catch (Exception e) {
				DeviceLog.error("Couldn't find method 'addTrack': " + e.getMessage());
			}
		}
		
		if (addTrackMethod != null) {
			try {
				index = (Integer) addTrackMethod.invoke(muxerObject, mediaFormat);
			}
			catch (IllegalArgumentException e) {
				DeviceLog.warning("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				DeviceLog.warning("IllegalAccessException");
			} catch (InvocationTargetException e) {
				DeviceLog.warning("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return index;
	}

	/**
	 * Returns true only when stop ran without an exception. releaseMuxer deletes the output file
	 * on false.
	 */
	public final boolean stop() {
		boolean res = false;
		
		if (stopMethod == null) {
			try {
				stopMethod = muxerObject.getClass().getMethod("stop");
			} catch (Exception e) {
				DeviceLog.error("Couldn't find method 'stop': " + e.getMessage());
			}
		}
		
		if (stopMethod != null) {
			try {
				stopMethod.invoke(muxerObject);
				res = true;
			} catch (IllegalArgumentException e) {
				DeviceLog.warning("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				DeviceLog.warning("IllegalAccessException");
			} catch (InvocationTargetException e) {
				DeviceLog.warning("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return res;
	}

	/**
	 * Unless the bundled muxer is requested, the platform MediaMuxer (added in API 18) is tried
	 * first, with the bundled class as fallback. The platform class is asked for MPEG-4 output,
	 * and the bundled one gets the same value. Returns false when no class, constructor or
	 * instance could be made.
	 */
	public final boolean createMuxer(boolean useCustomMuxer) {
		boolean result = false;

		if (useCustomMuxer == false) {
			try {
				muxerClass = Class.forName("android.media.MediaMuxer");
			} catch (Exception ignored) {

			}
		}

		if (muxerClass == null) {
			try {
				muxerClass = Class.forName("com.galvera.Galvera.encoding.MediaMuxer");
			} catch (Exception ignored) {

			}
		}

		if (muxerClass == null) {
			DeviceLog.error("Could not find muxer");
		} else {
			if (muxerClass != null) {
				try {
					muxerConstructor = muxerClass.getDeclaredConstructor(String.class, int.class);
				} catch (Exception e) {
					DeviceLog.warning("Couldn't find proper constructor");
					return result;
				}

				muxerConstructor.setAccessible(true);
				try {
					muxerObject = muxerConstructor.newInstance(this.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
				} catch (Exception e) {
					DeviceLog.warning("Couldn't instantiate muxer " + muxerConstructor.getName());
					return result;
				}

				if (muxerObject != null) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Returns true only when release ran without an exception.
	 */
	public final boolean release() {
		boolean res = false;
		
		if (releaseMethod == null) {
			try {
				releaseMethod = muxerObject.getClass().getMethod("release");
			} catch (Exception e) {
				DeviceLog.error("Couldn't find method 'release': " + e.getMessage());
			}
		}
		
		if (releaseMethod != null) {
			try {
				releaseMethod.invoke(muxerObject);
				res = true;
			} catch (IllegalArgumentException e) {
				DeviceLog.warning("IllegalArgumentException");
			} catch (IllegalAccessException e) {
				DeviceLog.warning("IllegalAccessException");
			} catch (InvocationTargetException e) {
				DeviceLog.warning("InvocationTargetException: " + e.getCause().getMessage());
			}
		}
		
		return res;
	}
}
