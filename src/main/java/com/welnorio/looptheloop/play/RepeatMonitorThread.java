/*
 * Loops on its own thread and, while the MediaPlayer plays and the PlayStatus block status equals
 * 2, seeks back to the block begin once playback reaches the block end. It polls every 500 ms
 * while playing, and waits the longer pause interval otherwise.
 */
package com.welnorio.looptheloop.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class RepeatMonitorThread extends Thread {
	/** スレッド停止時間(短) */
	static final long THREAD_SLEEP_INTERVAL_SHORT = 500L;
	static final String LOGTAG = "# RepeatMonitorThread";
	/** MediaPlayer*/
	private MediaPlayer mp = null;

	/** スレッド停止制御フラグ*/
	private boolean stop = false;

	public RepeatMonitorThread(Context context, MediaPlayer mediaPlayer)
	{
		this.mp = mediaPlayer;
	}

	public void setStop(boolean stop)
	{
		this.stop = stop;
	}

	@Override
	public void run() {
		try {
			while (!stop) {
				if (mp.isPlaying()) {
					if (PlayStatus.getBlockStatus() == 2) {
						// For example, with a block end of 8000 and a position of 8200 ms,
						// playback jumps back to the block begin.
						if (mp.getCurrentPosition() >= PlayStatus.getBlockEnd()) {
							mp.seekTo(PlayStatus.getBlockBegin());
						}
					}
					try {
						sleep(THREAD_SLEEP_INTERVAL_SHORT);
					} catch (InterruptedException e) {
						Log.d(LOGTAG, "Interrupted");
					}
				} else {
					// 再生していない間は1時間待機
					try {
						sleep(PlayProgressThread.THREAD_SLEEP_INTERVAL_PAUSE);
					} catch (InterruptedException e) {
						Log.d(LOGTAG, "Interrupted");
					}
				}
			}
		} catch (IllegalStateException ise) {
			// A player call throwing here ends the loop and the thread.
			Log.i(LOGTAG, "Exit");
		}
	}
}
