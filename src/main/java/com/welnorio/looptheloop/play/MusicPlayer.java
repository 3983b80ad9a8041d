/*
 * Decodes the first track of a file with MediaExtractor and MediaCodec and streams the PCM output
 * to an AudioTrack from a worker thread. Calls go setDataSource, prepare, then start: prepare
 * reads the format and duration, and start builds a fresh decoder and track and launches the
 * worker. The other controls reach the worker only through shared flags and interrupts; pause sets
 * a flag the worker reads on its next pass, while stop and release set isStop, interrupt the
 * worker and wait for it to die. At a natural end of stream the worker posts message 9 to a
 * handler, which calls the completion listener.
 */
package com.welnorio.looptheloop.play;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welnorio.looptheloop.util.MessageHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class MusicPlayer implements MessageHandler{
	private static final String TAG = "# " + MusicPlayer.class.toString();
	/**
	 * Each dequeue waits up to 50,000 µs (50 ms), so a pass in which neither buffer is ready takes
	 * about 100 ms.
	 */
	private static final long TIMEOUT_US = 50000;

	private String filePath = "";
	private MediaExtractor mExtractor;
	private MediaCodec mMediaCodec;
	private String mMime = "";
	private MediaFormat mFormat;
	private AudioTrack mAudioTrack;
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;
	private Thread mThread;
	private boolean isPrepared = false;
	private boolean isPlaying = false;
	private boolean isStop = false;
	private boolean isPause = false;
	private boolean isCompleted = false;
	private int duration = 0;
	/**
	 * Both times are in milliseconds; a seekTime of 0 means no pending seek, so seekTo(0) requests
	 * nothing.
	 */
	private int sampleTime = 0;
	private int seekTime = 0;
	private OnCompletionListener listener = null;
	private MusicPlayerHandler handler = null;

	public MusicPlayer(){
		handler = new MusicPlayerHandler(this); 
	}

	public void setDataSource(String filePath) {
		this.filePath = filePath;
	}

	public void prepare() {
		// Any earlier extractor is released first, so prepare can be called again; an IOException
		// is rethrown unchecked.
		if(mExtractor != null){
			mExtractor.release();
			mExtractor = null;
		}

		mExtractor = new MediaExtractor();
		try {
			Log.v(TAG, "DataSource: " + filePath);
			mExtractor.setDataSource(filePath);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		mFormat = mExtractor.getTrackFormat(0);
		mMime = mFormat.getString(MediaFormat.KEY_MIME);
		Log.v(TAG, "mime: " + mMime);
		mExtractor.selectTrack(0);
		// KEY_DURATION is in microseconds, so 180,000,000 becomes 180,000 ms.
		duration = (int) (mFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
		isPrepared = true;
	}

	/**
	 * Needs prepare() first for mMime, mFormat and mExtractor. The worker releases the extractor
	 * when it ends, so prepare must run again before the next fresh start.
	 */
	public boolean start() {
		isPlaying = true;
		// While paused, start() only interrupts the worker, which resumes the same codec
		// and track.
		if(isPause){
			mThread.interrupt();
			return(true);
		}

		// Each fresh start replaces the decoder and the AudioTrack, so nothing carries over from
		// an earlier run.
		if(mMediaCodec != null){
			mMediaCodec.release();
		}
		try {
			mMediaCodec = MediaCodec.createDecoderByType(mMime);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		mMediaCodec.configure(mFormat, null, null, 0);
		mMediaCodec.start();
		mInputBuffers = mMediaCodec.getInputBuffers();
		mOutputBuffers = mMediaCodec.getOutputBuffers();

		// Output is mono or stereo 16-bit PCM, as the track has one channel or more, with the buffer
		// size taken from the first decoder output buffer.
		if(mAudioTrack != null){
			mAudioTrack.release();
		}
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
						mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
								? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						mOutputBuffers[0].capacity(),
						AudioTrack.MODE_STREAM
						);
		mAudioTrack.play();

		mThread = new Thread( new Runnable() { public void run() { 
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Samples are fed until the EOS buffer is queued, and the loop runs until the decoder
			// hands back its EOS output.
			boolean isEOS = false;
			loop:
			while (true) {
				try{
					// An interrupt from start() that arrives before the pause sleep only cancels the
					// pause. One from stop() ends playback and rewinds without reporting completion.
					if (Thread.interrupted()){
						// isStop is false only when the interrupt came from start(), so the worker
						// goes on decoding.
						if (!isStop){
							isPause = false;
							continue loop;
						}
						Log.v(TAG, "Thread interrupted");
						isPlaying = false;
						isStop = false;
						isPause = false;
						mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						break loop;
					}else if(isPause){
						// Pausing halts the track and sleeps for the long pause interval; continue
						// re-checks the flags, so the worker stays parked until it is interrupted.
						isPlaying = false;
						mAudioTrack.pause();
						try {
							Thread.sleep(PlayProgressThread.THREAD_SLEEP_INTERVAL_PAUSE);
							continue loop;
						} catch (InterruptedException e) {
							// After an interrupt, stop() rewinds and leaves the loop. A resume
							// from start() restarts the track and falls through to decoding in the
							// same pass.
							if (isStop){
								Log.v(TAG, "Thread interrupted from stop");
								mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
								isStop = false;
								isPause = false;
								break loop;
							}else if(isPause){
								Log.v(TAG, "Thread interrupted from pause");
								isStop = false;
								isPause = false;
								mAudioTrack.play();
							}
						}
					}
					isPlaying = true;
					// The pending seek is applied on the worker thread in microseconds, so 30,000
					// ms becomes 30,000,000 µs, landing on the previous sync sample.
					if (seekTime != 0){
						mExtractor.seekTo((long) seekTime * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
						seekTime = 0;
					}

					if (!isEOS) {
						int inIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
						if (inIndex >= 0) {
							ByteBuffer buffer = mInputBuffers[inIndex];
							buffer.clear();

							int sampleSize = mExtractor.readSampleData(buffer, 0);

							// A negative size means the extractor has no more samples; an empty
							// buffer flagged end-of-stream tells the decoder to drain.
							if (sampleSize < 0) {
								Log.v(TAG, "InputBuffer BUFFER_FLAG_END_OF_STREAM");
								mMediaCodec.queueInputBuffer(inIndex, 0, 0, 0,
															MediaCodec.BUFFER_FLAG_END_OF_STREAM);
								isEOS = true;
							} else {
								// The position reported by getCurrentPosition is the time of the
								// last sample fed to the decoder, in ms, not of the audio already
								// heard.
								sampleTime = (int) (mExtractor.getSampleTime() / 1000);
								mMediaCodec.queueInputBuffer(inIndex, 0, sampleSize,
															mExtractor.getSampleTime(), 0);
								mExtractor.advance();
							}
						}
					}

					{
						int outIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
						if (outIndex >= 0) {
							// The decoded bytes are copied out so the codec buffer can be
							// returned. A blocking stream write paces the loop to the playback
							// speed.
							byte[] outBuffer = new byte[info.size];
							mOutputBuffers[outIndex].get(outBuffer, 0, info.size);
							mOutputBuffers[outIndex].clear();

							mAudioTrack.write(outBuffer, 0, outBuffer.length);

							mMediaCodec.releaseOutputBuffer(outIndex, false);

						} else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							// After this event the old array no longer matches the indexes the
							// codec returns, so it must be fetched again.
							mOutputBuffers = mMediaCodec.getOutputBuffers();
							Log.v(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
						} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							Log.v(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
						}

						// Only the decoder's own end-of-stream output counts as completion.
						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							Log.v(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
							isCompleted = true;
							break loop;
						}
					}
				} catch (NullPointerException e){
					// A NullPointerException from a field set to null ends the loop, and the
					// normal cleanup below then runs.
					Log.v(TAG, "Null by release");
					break loop;
				}
			}

			// The track and codec are stopped but kept for release(); the extractor is freed,
			// which is why isPrepared drops to false.
			if(mAudioTrack != null){
				mAudioTrack.flush();
				mAudioTrack.stop();
			}
			if(mMediaCodec != null){
				mMediaCodec.flush();
				mMediaCodec.stop();
			}
			if(mExtractor != null){
				mExtractor.release();
				mExtractor = null;
			}
			isPrepared = false;
			isPlaying = false;
			isStop = false;
			isPause = false;

			// Only the natural end path sets isCompleted, so stopping never reports completion.
			if(isCompleted){
				isCompleted = false;
				if(handler != null){
					handler.sendEmptyMessage(9);
				}
			}
			Log.v(TAG, "Thread stopped");
			return;
		} });
		mThread.start();
		return(true);
	}

	/**
	 * Only sets flags; the worker pauses the track itself on its next pass.
	 */
	public void pause() {
		isPause = true;
		isPlaying = false;
	}

	public void stop() {
		// Blocks the caller, polling every 100 ms until the worker has finished its cleanup.
		if (mThread != null && mThread.isAlive()){
			isStop = true;
			mThread.interrupt();
			while (mThread != null && mThread.isAlive()){
				try {
					Log.v(TAG, "Wait until stop");
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Stops the worker the same way stop() does, then frees the track, codec and extractor and
	 * clears every flag; the player can be prepared again afterwards.
	 */
	public void release() {
		if (mThread != null){
			isStop = true;
			mThread.interrupt();
			while (mThread.isAlive()){
				try {
					Log.v(TAG, "Wait until stop");
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
		if (mAudioTrack != null){
			mAudioTrack.release();
			mAudioTrack = null;
		}
		if (mMediaCodec != null){
			mMediaCodec.release();
			mMediaCodec = null;
		}
		if (mExtractor != null){
			mExtractor.release();
			mExtractor = null;
		}
		isPrepared = false;
		isPlaying = false;
		isStop = false;
		isPause = false;
		isCompleted = false;
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public int getDuration() {
		return(duration);
	}

	public int getCurrentPosition() {
		return(sampleTime);
	}

	public void seekTo(int msec) {
		seekTime = msec;
	}

	public static abstract class OnCompletionListener {
		public abstract void onCompletion(MusicPlayer mp);
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.listener = listener;
	}

	/**
	 * Holds the player only weakly, so a queued message does not keep it alive; once the player is
	 * collected, its messages are dropped.
	 */
	public class MusicPlayerHandler extends Handler { 
		private final WeakReference<MessageHandler> messageHandler; 

		public MusicPlayerHandler(MessageHandler handler){
			messageHandler = new WeakReference<MessageHandler>(handler);
		}
	   
		@Override 
		public void handleMessage(Message msg) { 
			super.handleMessage(msg); 
			MessageHandler handler = messageHandler.get();
			if(handler == null){
				return;
			}
			handler.handleMessage(msg);
		}
	}
	
	/**
	 * Message 9 is the worker's completion signal, delivered here on the handler's thread.
	 */
	public void handleMessage(Message msg){
		switch(msg.what){
			case 9:
				if(listener != null){
					listener.onCompletion(this);
				}
				break;
			default:
				break;
		}
	}
}
