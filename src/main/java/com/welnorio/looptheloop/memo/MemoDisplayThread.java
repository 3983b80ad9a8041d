/*
 * Loops posting message 1 to the given handler, then sleeps for the PlayStatus interval, or for an
 * hour while paused, until the stop flag is seen. An interrupt cuts the sleep short, so the next
 * message is posted at once.
 */
package com.welnorio.looptheloop.memo;

import android.os.Handler;
import android.util.Log;

import com.welnorio.looptheloop.play.PlayStatus;

public class MemoDisplayThread extends Thread {
	final static String LOGTAG = "# MemoDisplayThread";

	/**
	 * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
	 */
	final static long THREAD_SLEEP_INTERVAL_PAUSE = 1 * 60 * 60 * 1000;

	Handler memoHandler = null;
	boolean stop = false;
	boolean pause = false;

	public MemoDisplayThread(Handler memoHandler) {
		this.memoHandler = memoHandler;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public void run() {
		try {
			// The flag is checked once per pass, so setStop(true) takes effect only after the
			// current sleep ends or is interrupted.
			while (!this.stop) {
				memoHandler.sendEmptyMessage(1);

				try {
					if (pause) {
						sleep(THREAD_SLEEP_INTERVAL_PAUSE);
					} else {
						// The interval is in seconds, for example 5 becomes 5000 ms.
						sleep(PlayStatus.getMemoDisplayInterval() * 1000);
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
