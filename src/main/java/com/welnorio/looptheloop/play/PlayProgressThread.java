/*
 * Polls a MediaPlayer to drive progress updates. Every 500 ms it sends an empty message with what
 * = 0 to the handler, but only while the player is playing. While paused it sleeps for an hour.
 * Callers interrupt it to wake it after changing pause or stop, and setStop(true) ends the loop at
 * its next check.
 */
package com.welnorio.looptheloop.play;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

public class PlayProgressThread extends Thread {
	final static String LOGTAG = "# PlayProgressThread";

	final static long THREAD_SLEEP_INTERVAL_SHORT = 500;
	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000.
	 */
	final static long THREAD_SLEEP_INTERVAL_PAUSE = 1000 * 60 * 60;

	Context context = null;
	MediaPlayer mp = null;
	Handler progHandler = null;
	boolean stop = false;
	boolean pause = false;

	public PlayProgressThread(Context c, MediaPlayer mediaPlayer, Handler progHandler) {
		context = c;
		mp = mediaPlayer;
		this.progHandler = progHandler;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void run() {
		try {
			while (!this.stop) {
				if (mp.isPlaying()) {
					progHandler.sendEmptyMessage(0);
				}

				try {
					if (pause) {
						sleep(THREAD_SLEEP_INTERVAL_PAUSE);
					} else {
						sleep(THREAD_SLEEP_INTERVAL_SHORT);
					}
				} catch (InterruptedException e) {
					Log.d(LOGTAG, "Interrupted");
				}
			}
		} catch (IllegalStateException e) {
			Log.i(LOGTAG, "Exit");
		}
	}
}
