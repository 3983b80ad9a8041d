/*
 * Keeps playback and settings values in static fields behind plain getters and setters, so any
 * class can read or change them without an instance. RepeatMonitorThread reads the block status
 * and bounds from its own thread to loop a section, while SettingsActivity writes the skip, repeat
 * and memo values as the user edits them. Each default here equals the fallback SettingsActivity
 * displays when nothing is stored.
 */
package com.welnorio.looptheloop.play;

/**
 * All state here is static and shared by every screen and thread in the process. MainActivity
 * loads the saved settings into it when it starts; SettingsActivity updates a value when the user
 * changes it.
 */
public class PlayStatus {

	private static boolean pausedByRinging = false;
	private static int selectedPosition = 0;
	private static int loopFlag = 0;
	// 0:未設定、1:設定中、2:設定済
	private static int blockStatus = 0;
	/**
	 * blockBegin and blockEnd are compared with MediaPlayer.getCurrentPosition, so they are
	 * millisecond positions; with begin 10000 and end 15000, playback reaching 15000 jumps back to
	 * 10000.
	 */
	private static int blockBegin = 0;
	private static int blockEnd = 0;
	// 早送り・巻き戻しの秒数
	private static int longSkipInterval = 5;
	/**
	 * The setters take any int, zero or negative included; only the parseInt in the settings
	 * listeners filters what reaches them.
	 */
	private static int shortSkipInterval = 3;
	private static int repeatBackwardInterval = 700;
	private static boolean playListChanged = false;

	// メモ表示の有効／無効
	private static boolean memoDisplayEnabled = true;

	// 画面を点灯したままにするか
	private static boolean keepScreenOn = false;

	/**
	 * SettingsActivity fills this from the memo.displayInterval item.
	 */
	private static int memoDisplayInterval = 5;

	// メモの変更有無
	private static boolean memoChanged = false;

	// 生存確認
	private static boolean mainActivityActive = false;

	public static boolean isPausedByRinging() {
		return pausedByRinging;
	}

	public static void setPausedByRinging(boolean pausedByRinging) {
		PlayStatus.pausedByRinging = pausedByRinging;
	}

	public static int getSelectedPosition() {
		return selectedPosition;
	}

	public static void setSelectedPosition(int selectedPosition) {
		PlayStatus.selectedPosition = selectedPosition;
	}

	public static int getLoopFlag() {
		return loopFlag;
	}

	public static void setLoopFlag(int loopFlag) {
		PlayStatus.loopFlag = loopFlag;
	}

	public static int getBlockStatus() {
		return blockStatus;
	}

	/**
	 * Setting 2 makes RepeatMonitorThread enforce blockBegin and blockEnd on its next check, so
	 * store both bounds before switching to 2.
	 */
	public static void setBlockStatus(int blockStatus) {
		PlayStatus.blockStatus = blockStatus;
	}

	public static int getBlockBegin() {
		return blockBegin;
	}

	public static void setBlockBegin(int blockBegin) {
		PlayStatus.blockBegin = blockBegin;
	}

	public static int getBlockEnd() {
		return blockEnd;
	}

	public static void setBlockEnd(int blockEnd) {
		PlayStatus.blockEnd = blockEnd;
	}

	public static int getLongSkipInterval() {
		return longSkipInterval;
	}

	public static void setLongSkipInterval(int longSkipInterval) {
		PlayStatus.longSkipInterval = longSkipInterval;
	}

	public static int getShortSkipInterval() {
		return shortSkipInterval;
	}

	public static void setShortSkipInterval(int shortSkipInterval) {
		PlayStatus.shortSkipInterval = shortSkipInterval;
	}

	public static boolean isPlayListChanged() {
		return playListChanged;
	}

	public static void setPlayListChanged(boolean playListChanged) {
		PlayStatus.playListChanged = playListChanged;
	}

	public static boolean isKeepScreenOn() {
		return keepScreenOn;
	}

	public static void setKeepScreenOn(boolean keepScreenOn) {
		PlayStatus.keepScreenOn = keepScreenOn;
	}

	public static int getMemoDisplayInterval() {
		return memoDisplayInterval;
	}

	public static void setMemoDisplayInterval(int memoDisplayInterval) {
		PlayStatus.memoDisplayInterval = memoDisplayInterval;
	}

	public static boolean isMemoChanged() {
		return memoChanged;
	}

	public static void setMemoChanged(boolean memoChanged) {
		PlayStatus.memoChanged = memoChanged;
	}

	public static boolean isMemoDisplayEnabled() {
		return memoDisplayEnabled;
	}

	public static void setMemoDisplayEnabled(boolean memoDisplayEnabled) {
		PlayStatus.memoDisplayEnabled = memoDisplayEnabled;
	}

	public static boolean isMainActivityActive() {
		return mainActivityActive;
	}

	public static void setMainActivityActive(boolean mainActivityActive) {
		PlayStatus.mainActivityActive = mainActivityActive;
	}

	public static int getRepeatBackwardInterval() {
		return repeatBackwardInterval;
	}

	public static void setRepeatBackwardInterval(int repeatBackwardInterval) {
		PlayStatus.repeatBackwardInterval = repeatBackwardInterval;
	}

}
