/*
 * Records encoded output from up to two MediaCodec encoders into files through MuxerWrapper, and
 * keeps a static registry of sessions keyed by integer id. After initTracks builds the encoders, a
 * DrainLoop running on its own thread configures and starts them, opens a muxer at a path from
 * pathProvider, and then repeatedly pulls output through drainEncoder. Output formats reach
 * onFormatChanged, which adds muxer tracks and starts the muxer once every encoder has a format;
 * samples are written only after that. When maxDurationUs is positive and a restart is requested,
 * the loop waits until every encoder reaches end of stream, then rebuilds the encoders and the
 * muxer for a new file. State flags are mirrored to the native side through
 * GalveraNativeBridge.setBoolean.
 */
package com.galvera.Galvera.encoding;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.SparseArray;

import com.galvera.Galvera.data.session.EncoderTrack;
import com.galvera.Galvera.data.session.PathProvider;
import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.DeviceLog;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

@TargetApi(16)
public final class EncoderSession {
	/**
	 * Shared by createSession, getSession and removeSession. It is created on the first
	 * createSession call, so getSession returns null before that.
	 */
	private static SparseArray<EncoderSession> sessions = null;
	public int sessionId = -1;
	public EncoderTrack track = null;
	/**
	 * Read by the drain loop. It keeps the loop alive on iterations without output, arms the
	 * stopped-track check when maxDurationUs is positive, and in DRAINING mode is cleared once end
	 * of stream has been signalled to both tracks.
	 */
	public boolean restartRequested = false;
	/**
	 * Set by onFormatChanged once every track has a format, and cleared by releaseMuxer.
	 * drainEncoder writes samples only while it is true, and onFormatChanged throws if a first
	 * format arrives while it is set.
	 */
	private boolean muxerStarted = false;
	/**
	 * Held by the drain loop while it decides between continuing, rolling over to a new file, and
	 * shutting down.
	 */
	public Object lock = new Object();
	/**
	 * Set when a restart is pending and every encoder has reported end of stream. While it is set,
	 * the drain loop tears down and rebuilds the encoders and the muxer, then clears it.
	 */
	public boolean muxerChanging = false;
	private MuxerWrapper muxer = null;
	private String outputPath = null;
	/**
	 * Holds keys 0 and 1 from initTracks. An encoder that fails to initialize gets no entry, so
	 * the size can be below two.
	 */
	public SparseArray<MediaEncoder> tracks = null;
	private EncodingListener listener = null;
	public PathProvider pathProvider = null;
	/**
	 * A value of zero or less disables the restart check in the drain loop.
	 */
	public long maxDurationUs = 0L;
	/**
	 * Passed with track to createOutputPath each time a muxer is created.
	 */
	public int sequence = 0;
	public DrainLoop drainLoop = null;
	public Thread drainThread = null;

	/**
	 * Runnable body of the encoding thread. owner is the session passed in and is used only to
	 * report the result to the listener.
	 */
	public final class DrainLoop implements Runnable {
		/**
		 * Compared against DrainState.DRAINING after each sleep; only in that mode does a pending
		 * restart cause end of stream to be signalled.
		 */
		public int mode = DrainState.PREPARING;
		private MediaEncoder firstTrack = null;
		private MediaEncoder secondTrack = null;
		private EncoderSession owner = null;
		/**
		 * Set by prepareTrack when the track still has no output format after its tries. The main
		 * loop then skips the first track while both tracks are disabled.
		 */
		private boolean needsData = false;

		public DrainLoop(EncoderSession session) {
			this.owner = session;
		}

		/**
		 * Drains the encoder up to five times and stops early once it is enabled, meaning an
		 * output format has reached onFormatChanged. The outcome is kept in needsData and reported
		 * as codec-needs-data. A null encoder does nothing.
		 */
		private void prepareTrack(MediaEncoder encoder) {
			if (encoder != null) {
				int i = 0;
				int ret = 0;

				for (i = 0; i < 5; i++) {
					ret = EncoderSession.this.drainEncoder(encoder);
					if (encoder.enabled == true)
						break;
				}

				if (encoder.enabled == true) {
					needsData = false;
				} else {
					new StringBuilder().append(encoder.trackType).append(": could not prepare without data (").append(ret).append(")");
					needsData = true;
				}

				GalveraNativeBridge.setBoolean("codec-needs-data", needsData);
			}
		}

		@Override
		public final void run() {
			int ret1 = -1;
			int ret2 = -1;
			long sleep = 0L;
			boolean interrupted = false;
			
			firstTrack = EncoderSession.this.tracks.get(0); // video
			secondTrack = EncoderSession.this.tracks.get(1); // audio

			if (EncoderSession.this.tracks != null) {
				for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
					MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);

					// Encoders are disabled before configuring so that onFormatChanged accepts
					// their next output format and adds a fresh muxer track.
					if (encoder != null) {
						encoder.enabled = false;
						encoder.configureCodec();
					}
				}
			}

			// start encoding
			if (EncoderSession.this.tracks != null) {
				for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
					MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);

					if (encoder != null) {
						encoder.startEncoder();
					}
				}
			}

			// A muxer left from an earlier run is finalized before a new output file is opened.
			if (EncoderSession.this.muxer != null) {
				EncoderSession.this.releaseMuxer();
			}

			EncoderSession.this.outputPath = EncoderSession.this.pathProvider.createOutputPath(EncoderSession.this.track, EncoderSession.this.sequence);
			EncoderSession.this.muxer = new MuxerWrapper(EncoderSession.this.outputPath);

			// On successful creation the started flag is reset and reported; the muxer itself is
			// started later, in onFormatChanged.
			if (EncoderSession.this.muxer.createMuxer(CodecSupport.usesCustomMuxer()) == true) {
				EncoderSession.this.muxerStarted = false;
				GalveraNativeBridge.setBoolean("muxer-started", EncoderSession.this.muxerStarted);
			}

			// Only the first track is prepared here; the second is drained inside the loop.
			prepareTrack(firstTrack);

			// The listener's onEncodingEnded is called once here, after setup and before the first
			// loop iteration.
			if (EncoderSession.this.listener != null) {
				EncoderSession.this.listener.onEncodingEnded();
			}

			while (true) {
				ret1 = -1;
				ret2 = -1;
				
				boolean shouldDrain = false;

				// skip the first track while it still needs data and neither track has an output format
				if (firstTrack != null) {
					shouldDrain = false;
					// Example: both tracks exist, neither has a format and needsData is true, so
					// bothDisabled is true and track 0 is skipped. Once either track gets a
					// format, or needsData is false, track 0 is drained again.
					boolean bothDisabled = secondTrack != null && !firstTrack.enabled && !secondTrack.enabled;

					if (!bothDisabled || !needsData) {
						shouldDrain = true;
					}

					if (shouldDrain == true) {
						ret1 = EncoderSession.this.drainEncoder(firstTrack);
					}

				}

				// hold back the second track until the first one has an output format
				if (secondTrack != null) {
					shouldDrain = false;
					// Example: track 0 has no format yet while track 1 already has one, so track 1
					// is not drained. Samples drained before the muxer starts are released
					// unwritten, so this holds track 1's output until the muxer can start.
					boolean waitingForFirst = firstTrack != null && !firstTrack.enabled && secondTrack.enabled;

					if (!waitingForFirst) {
						shouldDrain = true;
					}

					if (shouldDrain == true) {
						ret2 = EncoderSession.this.drainEncoder(secondTrack);
					}
				}
				
				if (EncoderSession.this.maxDurationUs > 0L) {
					// The stopped flags are set in drainEncoder when an encoder emits end of
					// stream. Only when every entry in tracks is stopped does the session switch
					// to a new file.
					if (EncoderSession.this.restartRequested == true && EncoderSession.this.muxerChanging == false) {
						int numStopped = 0;

						if (EncoderSession.this.tracks != null) {
							for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
								MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);
								if (encoder.stopped == true) {
									numStopped++;
								}
							}
						}

						if (numStopped == EncoderSession.this.trackCount()) {
							EncoderSession.this.muxerChanging = true;
							GalveraNativeBridge.setBoolean("muxer-changing", EncoderSession.this.muxerChanging);
						}
					}
				}

				// allow other threads to run
				try {
					// Pause of 15 ms when neither track produced output, shortened to 3 ms below
					// when one did.
					sleep = 15L;

					// A pending restart or output from either track keeps the loop going. An
					// iteration with neither, or the first after an interrupt, ends the session:
					// every encoder is stopped and released and the muxer is finalized.
					synchronized (EncoderSession.this.lock) {

						if (!interrupted && (EncoderSession.this.restartRequested == true || ret1 >= 0 || ret2 >= 0)) {
							// Rollover to a new file, in this order: encoders are stopped and
							// released, the current muxer is finalized, encoders are reconfigured
							// and started, and a new muxer is opened.
							if (EncoderSession.this.muxerChanging) {
								if (EncoderSession.this.tracks != null) {
									for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
										MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);
										if (encoder != null) {
											encoder.enabled = false;
											encoder.signalEndOfStream();
											if (encoder.codec != null) {
												encoder.codec.stop();
												// Input buffer indices obtained before stop are no
												// longer valid, so the stored index is cleared.
												encoder.inputIndex = -1;
											}
											encoder.release();
										}
									}
								}

								// Finalizes the current file; if stop or release fails,
								// releaseMuxer deletes it.
								EncoderSession.this.releaseMuxer();

								if (EncoderSession.this.tracks != null) {
									for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
										MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);

										if (encoder != null) {
											encoder.enabled = false;
											encoder.configureCodec();
										}
									}
								}
								
								// start encoding
								if (EncoderSession.this.tracks != null) {
									for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
										MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);

										if (encoder != null) {
											encoder.startEncoder();
										}
									}
								}

								if (EncoderSession.this.muxer != null) {
									EncoderSession.this.releaseMuxer();
								}

								EncoderSession.this.outputPath = EncoderSession.this.pathProvider.createOutputPath(EncoderSession.this.track, EncoderSession.this.sequence);
								EncoderSession.this.muxer = new MuxerWrapper(EncoderSession.this.outputPath);

								if (EncoderSession.this.muxer.createMuxer(CodecSupport.usesCustomMuxer()) == true) {
									EncoderSession.this.muxerStarted = false;
									GalveraNativeBridge.setBoolean("muxer-started", EncoderSession.this.muxerStarted);
								}

								// The new encoders need an output format before the new muxer can
								// start, so track 0 is prepared again before muxerChanging is
								// cleared.
								prepareTrack(firstTrack);
								EncoderSession.this.muxerChanging = false;
								GalveraNativeBridge.setBoolean("muxer-changing", EncoderSession.this.muxerChanging);
							}
						} else {

							// Shutdown path. The break leaves the loop and releases the lock.
							if (EncoderSession.this.tracks != null) {
								for (int i = 0; i < EncoderSession.this.tracks.size(); i++) {
									MediaEncoder encoder = EncoderSession.this.tracks.valueAt(i);
									if (encoder != null) {
										encoder.enabled = false;
										encoder.signalEndOfStream();
										if (encoder.codec != null) {
											encoder.codec.stop();
											encoder.inputIndex = -1;
										}
										encoder.release();
									}
								}
							}

							EncoderSession.this.releaseMuxer();
							break;
						}

						if (ret1 >= 0 || ret2 >= 0) {
							sleep = 3L;
						}
					}

					Thread.sleep(sleep);

					if (DrainState.DRAINING == this.mode) {
						// The request is consumed here. End of stream is signalled to both
						// encoders, and their final buffers then mark them stopped in
						// drainEncoder.
						if (EncoderSession.this.restartRequested == true) {
							EncoderSession.this.restartRequested = false;

							if (firstTrack != null) {
								firstTrack.signalEndOfStream();
							}

							if (secondTrack != null) {
								secondTrack.signalEndOfStream();
							}
						}
					}
				} catch (InterruptedException ie) {
					interrupted = true;
				}

			}

			// After the loop, the track references are dropped, the listener receives the owning
			// session, and the thread and loop fields are cleared so that a fresh DrainLoop can be
			// started later.
			this.firstTrack = null;
			this.secondTrack = null;

			if (EncoderSession.this.listener != null) {
				EncoderSession.this.listener.onEncodingResult(this.owner);
			}

			EncoderSession.this.drainThread = null;
			EncoderSession.this.drainLoop = null;
		}

	}

	/**
	 * Private; instances come only from createSession.
	 */
	private EncoderSession(int id) {
		this.sessionId = id;
	}

	/**
	 * Pulls every available output buffer from one encoder. It stops when a dequeue reports
	 * nothing within the timeout, when the codec throws, or when a buffer carries end of stream.
	 * Returns 1 if at least one data buffer was dequeued, whether or not it was written, and -1
	 * otherwise; the drain loop treats -1 from both tracks as an idle iteration.
	 */
	private int drainEncoder(MediaEncoder trackData) {
		int ret = -1;
		ByteBuffer encodedData = null;

		boolean interrupted = false;
		int encoderOutputBuffer = -1;
		while (!interrupted) {
			try {
				// The timeout is in microseconds, so each call waits up to 10 ms.
				encoderOutputBuffer = trackData.codec.dequeueOutputBuffer(trackData.bufferInfo, 10000L);
			} catch (Exception e) {
				new StringBuilder().append(trackData.trackType).append(": invalid encoder state: ").append(encoderOutputBuffer);
				break;
			}

			if (encoderOutputBuffer == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (encoderOutputBuffer == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				try {
					trackData.outputBuffers = trackData.codec.getOutputBuffers();
				} catch (Exception e) {
					DeviceLog.error("Weird coded error while setting output buffers.");
				}
			} else if (encoderOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// With the platform muxer, the track format comes from the codec's output format.
				// With the bundled muxer, it is built below from codec-config data instead.
				if (CodecSupport.usesCustomMuxer() == false) {
					MediaFormat newFormat = trackData.codec.getOutputFormat();
					onFormatChanged(trackData, newFormat);
				}
			} else if (encoderOutputBuffer < 0) {
				DeviceLog.error(trackData.trackType + ": unexpected result from dequeueOutputBuffer: " + encoderOutputBuffer);
			} else {
				encodedData = null;
				
				try {
					encodedData = trackData.outputBuffers[encoderOutputBuffer];
				} catch (Exception e) {
					DeviceLog.error("Weird coded error while fetching encoded data");
				}

				if (encodedData == null) {
					throw new RuntimeException(trackData.trackType + ": encoderOutputBuffer " + encoderOutputBuffer + " was null");
				}
				else {
					// Codec-config data is not a sample. With the bundled muxer, its bytes are
					// copied into the track's configured format under ep-csd, and that format goes
					// to onFormatChanged. The size is then zeroed so the buffer is not written.
					if ((trackData.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
						if (CodecSupport.usesCustomMuxer() == true) {
							MediaFormat format = trackData.format;
							byte[] csd = new byte[trackData.bufferInfo.size];
							encodedData.get(csd, 0, trackData.bufferInfo.size);
							ByteBuffer csdBuf = ByteBuffer.wrap(csd);
							format.setByteBuffer("ep-csd", csdBuf);
							onFormatChanged(trackData, format);
						} else {
							new StringBuilder().append(trackData.trackType).append(": ignoring BUFFER_FLAG_CODEC_CONFIG");
						}
						trackData.bufferInfo.size = 0;
					}
	
					if (trackData.trackType == 0) {
						// Only track type 0 is checked. flags must equal BUFFER_FLAG_SYNC_FRAME
						// exactly, so a sync frame with other bits set does not count. sawSyncFrame
						// is set at the first such frame after the muxer starts and stays set.
						if (trackData.bufferInfo.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME && !trackData.sawSyncFrame) {
							new StringBuilder().append(trackData.trackType).append(": saw BUFFER_FLAG_SYNCFRAME: ").append(trackData.bufferInfo.presentationTimeUs);
							if (muxerStarted) {
								trackData.sawSyncFrame = true;
							}
						}
						else if (!trackData.sawSyncFrame) {
							new StringBuilder().append(trackData.trackType).append(": haven't seen BUFFER_FLAG_SYNCFRAME yet: ").append(trackData.bufferInfo.presentationTimeUs);
						}
					}
	
					// Position and limit restrict the buffer to the bytes the codec filled, which
					// are the bytes the muxer reads.
					if (trackData.bufferInfo.size != 0 && muxerStarted) {
						encodedData.position(trackData.bufferInfo.offset);
						encodedData.limit(trackData.bufferInfo.offset + trackData.bufferInfo.size);
	
						if (trackData.bufferInfo.flags != 0 && trackData.bufferInfo.flags != MediaCodec.BUFFER_FLAG_SYNC_FRAME) {
							new StringBuilder().append(trackData.trackType).append(": flags: ").append(trackData.bufferInfo.flags);
						}
						
						// Negative timestamps are clamped to zero.
						if (trackData.bufferInfo.presentationTimeUs < 0L) {
							trackData.bufferInfo.presentationTimeUs = 0L;
						}

						long pres = trackData.prevTimestamp;
						// For track type 1, a timestamp that goes backwards is replaced. Example:
						// with prevTimestamp 100000 and an incoming 90000, the result is 123219,
						// which also becomes prevTimestamp for the next comparison.
						if (trackData.trackType == 1 && trackData.bufferInfo.presentationTimeUs < pres) {
							trackData.bufferInfo.presentationTimeUs = pres + 23219L;
						}
						
						trackData.prevTimestamp = trackData.bufferInfo.presentationTimeUs;

						// the muxer's writeSampleData is looked up and called through reflection
						if (muxer.writeMethod == null) {
							try {
								muxer.writeMethod = muxer.muxerObject.getClass().getMethod("writeSampleData", int.class, ByteBuffer.class, MediaCodec.BufferInfo.class);
							} catch (Exception ignored) {

							}
						}

						// If the lookup failed, the sample is not written, but the output buffer
						// is still released below.
						if (muxer.writeMethod != null) {
							try {
								muxer.writeMethod.setAccessible(true);
								muxer.writeMethod.invoke(muxer.muxerObject, trackData.muxerTrackIndex, encodedData, trackData.bufferInfo);
							} catch (IllegalArgumentException e) {
								DeviceLog.warning("IllegalArgumentException");
							} catch (IllegalAccessException e) {
								DeviceLog.warning("IllegalAccessException");
							} catch (InvocationTargetException e) {
								DeviceLog.warning("InvocationTargetException: " + e.getCause().getMessage());
							}
						}
					} else if (!muxerStarted) {
						new StringBuilder().append(trackData.trackType).append(": has data, but no muxer started yet");
					}
	
					// The output buffer is returned to the codec whether or not it was written;
					// otherwise the codec would keep holding it.
					try {
						trackData.codec.releaseOutputBuffer(encoderOutputBuffer, false);
					} catch (Exception e) {
						new StringBuilder().append(trackData.trackType).append(": could not release output buffer!");
					}
					// bufferInfo still holds this buffer's flags after the release. End of stream
					// marks the encoder stopped and ends this drain call.
					if ((trackData.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						trackData.stopped = true;
						interrupted = true;
						new StringBuilder().append(trackData.trackType).append(": reached end of stream unexpectedly");
					}
					// Any dequeued data buffer counts as output for the drain loop, including one
					// that was not written.
					ret = 1;
				}
			}
		}

		return ret;
	}

	/**
	 * Acts only on the first format a track receives since it was last disabled; later calls for
	 * an enabled track do nothing. A first format arriving after the muxer has started throws.
	 */
	private void onFormatChanged(MediaEncoder trackData, MediaFormat format) {
		if (!trackData.enabled) {
			if (muxerStarted) {
				throw new RuntimeException(trackData.trackType + ": format changed after muxer start");
			} else {
				trackData.format = format;
				// MuxerWrapper.addTrack returns -1 when the reflective call fails. muxerTrackIndex
				// is later passed to writeSampleData for this track's samples.
				trackData.muxerTrackIndex = muxer.addTrack(trackData.format);
				trackData.enabled = true;
				new StringBuilder().append(trackData.trackType).append(": encoder output format changed: ").append(trackData.format).append(". Added track index: ").append(trackData.muxerTrackIndex);

				if (trackData.trackType == 0) {
					GalveraNativeBridge.setBoolean("codec-initialized", true);
				}

				// The muxer starts only once every encoder in tracks is enabled. Example: with two
				// tracks, the first format gives 1 of 2 and nothing starts; the second gives 2 of
				// 2 and start is called.
				if (countFinishedTracks() == trackCount()) {
					// the muxer's start is looked up and called through reflection
					if (muxer.startMethod == null) {
						try {
							muxer.startMethod = muxer.muxerObject.getClass().getMethod("start");
						} catch (Exception e) {
							DeviceLog.error("Couldn't find method 'start': " + e.getMessage());
						}
					}

					if (muxer.startMethod != null) {
						try {
							muxer.startMethod.setAccessible(true);
							muxer.startMethod.invoke(muxer.muxerObject);
						} catch (IllegalArgumentException e) {
							DeviceLog.warning("IllegalArgumentException: " + e.getCause().getMessage());
						} catch (IllegalAccessException e) {
							DeviceLog.warning("IllegalAccessException" + e.getCause().getMessage());
						} catch (InvocationTargetException e) {
							DeviceLog.warning("InvocationTargetException: " + e.getCause().getMessage());
						}
					}

					muxerStarted = true;
					GalveraNativeBridge.setBoolean("muxer-started", muxerStarted);
				}
			}
		}
	}

	/**
	 * Registers a new session and returns true if the id is free. An existing id is left untouched
	 * and false is returned.
	 */
	public static boolean createSession(int id) {
		if (sessions == null) {
			sessions = new SparseArray<EncoderSession>();
		}

		boolean result = false;

		if (sessions.get(id) == null) {
			EncoderSession session = new EncoderSession(id);
			sessions.put(id, session);
			result = true;
		}

		return result;
	}

	public static EncoderSession getSession(int id) {
		return sessions != null ? sessions.get(id) : null;
	}

	/**
	 * Stops the muxer only if it was started, then releases it. If either step fails, the output
	 * file is deleted through pathProvider. outputPath is cleared either way, and muxerStarted is
	 * reset and reported. Nothing happens when there is no muxer.
	 */
	private void releaseMuxer() {
		boolean success = true;
		if (muxer != null) {
			if (muxerStarted) {
				if (!muxer.stop()) {
					success = false;
				}
			}

			if (!muxer.release()) {
				success = false;
			}

			muxer = null;

			if (success == false) {
				if (outputPath != null) {
					DeviceLog.warning("Muxer error, removing " + outputPath);
					pathProvider.removeFile(track, outputPath);
					outputPath = null;
				}
			} else {
				outputPath = null;
			}

			muxerStarted = false;
			GalveraNativeBridge.setBoolean("muxer-started", muxerStarted);
		}
	}

	/**
	 * Counts entries, which equals the number of encoders that initialized, not always two.
	 */
	private int trackCount() {
		return tracks == null ? 0 : tracks.size();
	}

	/**
	 * Runs only once per session. Encoder i is stored under key i only when initialize(i)
	 * succeeds.
	 */
	public final void initTracks() {
		if (tracks == null) {
			tracks = new SparseArray<MediaEncoder>(2);

			for (int i = 0; i < 2; i++) {
				MediaEncoder encoder = new MediaEncoder(this);
				boolean result = encoder.initialize(i);
				
				if (result == true) {
					tracks.put(i, encoder);
				}
			}
		}
	}

	/**
	 * Unknown ids and a registry that was never created are ignored.
	 */
	public static void removeSession(int id) {
		if (sessions != null) {
			if (sessions.get(id) != null) {
				sessions.remove(id);
			}
		}
	}

	/**
	 * Counts enabled encoders, that is, those that have received an output format. onFormatChanged
	 * compares this with trackCount to decide when the muxer starts.
	 */
	private int countFinishedTracks() {
		int res = 0;
		if (tracks != null) {
			for (int i = 0; i < tracks.size(); i++) {
				MediaEncoder encoder = tracks.valueAt(i);
				if (encoder.enabled) {
					res++;
				}
			}
		}
		return res;
	}

	/**
	 * Any previous listener is dropped, so passing null leaves no listener set.
	 */
	public final void setListener(EncodingListener listener) {
		if (this.listener != null) {
			this.listener = null;
		}

		if (listener != null) {
			if (this.listener == null) {
				this.listener = listener;
			}
		}
	}

	/**
	 * Values for DrainLoop.mode; a new loop starts in PREPARING.
	 */
	public static final class DrainState {
		public static final int IDLE = 1;
		public static final int PREPARING = 2;
		public static final int DRAINING = 3;

		protected DrainState() {
		}
	}
}
