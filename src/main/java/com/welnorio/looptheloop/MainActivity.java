/*
 * Drives a looping audio player on a single MediaPlayer. List taps and the play, skip, seek, block
 * and loop buttons all act on that player, while the settings, selected row, block bounds and loop
 * mode live in the static PlayStatus that other screens share. PlayProgressThread and
 * MemoDisplayThread post messages back through their handlers to handleMessage, where what 0
 * refreshes the seek bar and time and what 1 shows the next memo line. RepeatMonitorThread is
 * handed the player directly. Pausing and resuming pair setPause with interrupt to wake the
 * threads, and onDestroy stops all three before releasing the player.
 */
package com.welnorio.looptheloop;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnorio.looptheloop.file.FileAddActivity;
import com.welnorio.looptheloop.file.FileDeleteActivity;
import com.welnorio.looptheloop.memo.MemoActivity;
import com.welnorio.looptheloop.memo.MemoDisplayThread;
import com.welnorio.looptheloop.memo.MemoHandler;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayProgressThread;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.play.ProgressHandler;
import com.welnorio.looptheloop.play.RepeatMonitorThread;
import com.welnorio.looptheloop.settings.SettingsActivity;
import com.welnorio.looptheloop.util.DateUtil;
import com.welnorio.looptheloop.util.MessageHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: plays the play list with one MediaPlayer and opens the other screens from
 * its menu.
 */
public class MainActivity extends AppCompatActivity implements MessageHandler {
	private final static String TAG = "# MainActivity";

	SharedPreferences pref = null;
	/**
	 * Reused for every track, because play resets it instead of creating a new one; the tests read
	 * this package-private field directly.
	 */
	MediaPlayer mediaPlayer = null;
	// Whether mediaPlayer holds a prepared track
	boolean loaded = false;
	PlayListAdapter adapterPlayList = null;
	PlayProgressThread playProgressThread = null;
	RepeatMonitorThread repeatMonitorThread = null;
	MemoDisplayThread memoDisplayThread = null;
	SeekBar seekBar = null;
	TextView txtTime = null;
	Button btnBlock = null;
	Button btnLoop = null;
	TextView txtMemo = null;
	// The memo's non-empty lines, and the one to show next
	List<String> memoLines = new ArrayList<String>();
	/**
	 * loadMemo resets this to 0, so it never points past a list that has just shrunk;
	 * handleMessage wraps it after the last line.
	 */
	int memoIndex = 0;
	AudioManager audioManager = null;
	/**
	 * Kept in a field so that each resume requests focus with the same listener object.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The settings that SettingsActivity stores are in force from the start.
		pref = getSharedPreferences("com.welnorio.looptheloop_preferences", MODE_PRIVATE);
		// Interval settings are stored as strings and parsed here, so a non-numeric value throws
		// NumberFormatException inside onCreate; skip intervals are in seconds, because skip
		// multiplies them by 1000.
		PlayStatus.setLongSkipInterval(Integer.parseInt(pref.getString("play.longSkipInterval", "5")));
		PlayStatus.setShortSkipInterval(Integer.parseInt(pref.getString("play.shortSkipInterval", "3")));
		// Milliseconds subtracted from the tap position when a block begins, so the default 700
		// starts the block 0.7 s before the tap.
		PlayStatus.setRepeatBackwardInterval(Integer.parseInt(pref.getString("repeat.backwardInterval", "700")));
		PlayStatus.setMemoDisplayEnabled(pref.getBoolean("memo.displayEnabled", true));
		PlayStatus.setMemoDisplayInterval(Integer.parseInt(pref.getString("memo.displayInterval", "5")));
		PlayStatus.setKeepScreenOn(pref.getBoolean("play.keepScreenOn", false));

		mediaPlayer = new MediaPlayer();
		// Refreshes the bar and time as soon as a seek lands, so skips and drags show even while
		// paused, when the progress thread sleeps.
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				showProgress();
			}
		});
		// At a track's end, loopFlag 0 stops, 1 plays the same track again and 2 plays the next row,
		// after the last the first.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (PlayStatus.getLoopFlag() == 1) {
					// Calling start on a player that has completed plays the prepared track again
					// from its beginning, so no reset or prepare is needed.
					resume();
				} else if (PlayStatus.getLoopFlag() == 2 && adapterPlayList.getCount() > 0) {
					// Example with 2 rows and row 1 selected: (1 + 1) % 2 = 0 plays the first row;
					// the count check keeps an empty list from a modulo by zero.
					play((PlayStatus.getSelectedPosition() + 1) % adapterPlayList.getCount());
				} else {
					// loaded stays true, so the play button later resumes this same track.
					playProgressThread.setPause(true);
				}
			}
		});

		// A ringing call takes the audio focus for a while; play resumes when it comes back.
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				// Only a transient loss that interrupts actual playback sets the flag, so
				// regaining focus never resumes a track the user had paused; other focus changes
				// are ignored.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mediaPlayer.isPlaying()) {
					pause();
					PlayStatus.setPausedByRinging(true);
				} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && PlayStatus.isPausedByRinging()) {
					PlayStatus.setPausedByRinging(false);
					resume();
				}
			}
		};

		ListView listPlay = findViewById(R.id.listPlay);
		adapterPlayList = new PlayListAdapter(this);
		listPlay.setAdapter(adapterPlayList);
		listPlay.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				play(position);
			}
		});

		// for play/pause button
		Button btnPlay = findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pauses while playing, resumes a prepared track, or else prepares the selected
				// row; the range check keeps an empty list or a stale selection away from
				// getFilePath.
				if (mediaPlayer.isPlaying()) {
					pause();
				} else if (loaded) {
					resume();
				} else if (PlayStatus.getSelectedPosition() < adapterPlayList.getCount()) {
					play(PlayStatus.getSelectedPosition());
				}
			}
		});

		// for skip buttons
		findViewById(R.id.btnLongBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The back buttons pass negative seconds, and skip clamps the result at 0.
				skip(-PlayStatus.getLongSkipInterval());
			}
		});
		findViewById(R.id.btnShortBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(-PlayStatus.getShortSkipInterval());
			}
		});
		findViewById(R.id.btnShortForward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(PlayStatus.getShortSkipInterval());
			}
		});
		findViewById(R.id.btnLongForward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(PlayStatus.getLongSkipInterval());
			}
		});

		txtTime = findViewById(R.id.txtTime);
		seekBar = findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser filters out the setProgress calls made by showProgress, which would
				// otherwise seek again to the position just read.
				if (fromUser && loaded) {
					mediaPlayer.seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// for A-B block repeat button: 0 not set, 1 being set, 2 set
		btnBlock = findViewById(R.id.btnBlock);
		btnBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loaded) {
					return;
				}
				if (PlayStatus.getBlockStatus() == 0) {
					// Example: a tap at 3000 ms with the default 700 ms stores 2300 as the begin,
					// and a tap before 700 ms is clamped to 0.
					PlayStatus.setBlockBegin(Math.max(0,
							mediaPlayer.getCurrentPosition() - PlayStatus.getRepeatBackwardInterval()));
					PlayStatus.setBlockStatus(1);
				} else if (PlayStatus.getBlockStatus() == 1) {
					// The end is the exact tap position, with no offset applied.
					PlayStatus.setBlockEnd(mediaPlayer.getCurrentPosition());
					PlayStatus.setBlockStatus(2);
				} else {
					PlayStatus.setBlockStatus(0);
				}
				showBlockStatus();
			}
		});
		// Labels the button from whatever status PlayStatus already holds, since the status
		// outlives this activity.
		showBlockStatus();

		// for loop mode button
		btnLoop = findViewById(R.id.btnLoop);
		btnLoop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0, 1, 2 and back to 0, matching the three cases handled in onCompletion.
				PlayStatus.setLoopFlag((PlayStatus.getLoopFlag() + 1) % 3);
				showLoopMode();
			}
		});
		showLoopMode();

		txtMemo = findViewById(R.id.txtMemo);
		loadMemo();

		// The threads sleep while nothing plays, until play starts.
		playProgressThread = new PlayProgressThread(this, mediaPlayer, new ProgressHandler(this));
		// Starting it paused keeps it from reading a player that has no data source yet.
		playProgressThread.setPause(true);
		playProgressThread.start();
		repeatMonitorThread = new RepeatMonitorThread(this, mediaPlayer);
		repeatMonitorThread.start();
		memoDisplayThread = new MemoDisplayThread(new MemoHandler(this));
		memoDisplayThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Other screens set these flags; reloading only when a flag is set, then clearing it,
		// keeps the next resume from reloading again.
		if (PlayStatus.isPlayListChanged()) {
			adapterPlayList.loadPlayList();
			adapterPlayList.notifyDataSetChanged();
			PlayStatus.setPlayListChanged(false);
		}

		if (PlayStatus.isMemoChanged()) {
			loadMemo();
			PlayStatus.setMemoChanged(false);
		}
		// The memo is hidden and its thread paused while the memo display is off.
		boolean memoShown = PlayStatus.isMemoDisplayEnabled();
		// Acts only on a change, so the memo thread is not interrupted on every resume; the
		// interrupt wakes it to read its new pause state at once.
		if (memoShown != (txtMemo.getVisibility() == View.VISIBLE)) {
			txtMemo.setVisibility(memoShown ? View.VISIBLE : View.GONE);
			memoDisplayThread.setPause(!memoShown);
			memoDisplayThread.interrupt();
		}

		// Runs on every resume, so a setting changed on the settings screen takes effect as soon
		// as this screen returns.
		if (PlayStatus.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		// Each thread is flagged and then interrupted, so that a sleeping thread wakes and sees
		// the stop flag before the player is released.
		playProgressThread.setStop(true);
		playProgressThread.interrupt();
		repeatMonitorThread.setStop(true);
		repeatMonitorThread.interrupt();
		memoDisplayThread.setStop(true);
		memoDisplayThread.interrupt();
		// Cleared before release, so a late progress message skips showProgress in handleMessage.
		loaded = false;
		mediaPlayer.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The opened screens report their changes through PlayStatus flags, which onResume reads
		// when this screen comes back.
		switch (item.getItemId()) {
			case R.id.menuAddFile:
				startActivity(new Intent(this, FileAddActivity.class));
				return true;
			case R.id.menuDeleteFile:
				startActivity(new Intent(this, FileDeleteActivity.class));
				return true;
			case R.id.menuMemo:
				startActivity(new Intent(this, MemoActivity.class));
				return true;
			case R.id.menuSettings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/** Selects the row and plays its file from the start, with no block set. */
	private void play(int position) {
		adapterPlayList.setSelected(position, true);
		adapterPlayList.notifyDataSetChanged();
		PlayStatus.setSelectedPosition(position);
		// Clearing the block keeps the old bounds from being applied to a different file.
		PlayStatus.setBlockStatus(0);
		showBlockStatus();

		// reset returns the player to the idle state, where setDataSource is allowed; loaded stays
		// false until prepare succeeds, so a file that fails leaves the skip, seek and block
		// buttons inert.
		mediaPlayer.reset();
		loaded = false;
		try {
			mediaPlayer.setDataSource(adapterPlayList.getFilePath(position));
			mediaPlayer.prepare();
		} catch (IOException e) {
			// On failure the row stays selected and nothing plays.
			Log.e(TAG, e.getMessage());
			return;
		}
		loaded = true;
		resume();
	}

	private void resume() {
		// Focus is requested on every resume, so the focus listener is registered before playback
		// starts, including after a pause.
		audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.start();
		// Unpausing and interrupting wakes threads that sleep while nothing plays, so progress and
		// repeat checks restart without waiting.
		playProgressThread.setPause(false);
		playProgressThread.interrupt();
		repeatMonitorThread.interrupt();
	}

	private void pause() {
		// loaded stays true, so the play button resumes from here instead of reloading.
		mediaPlayer.pause();
		playProgressThread.setPause(true);
	}

	private void showBlockStatus() {
		// The status indexes the resource array, so the array needs an entry for each of 0, 1 and
		// 2; the same holds for loop_modes below.
		btnBlock.setText(getResources().getStringArray(R.array.block_status)[PlayStatus.getBlockStatus()]);
	}

	private void showLoopMode() {
		btnLoop.setText(getResources().getStringArray(R.array.loop_modes)[PlayStatus.getLoopFlag()]);
	}

	private void loadMemo() {
		memoLines.clear();
		// Example: "one\n\ntwo" gives ["one", "two"], with whitespace-only lines dropped as well;
		// an empty memo gives no lines, and handleMessage then leaves the text as it is.
		for (String line : pref.getString("memo.text", "").split("\n")) {
			if (!line.trim().isEmpty()) {
				memoLines.add(line);
			}
		}
		memoIndex = 0;
	}

	/** Moves the position by the given seconds, within 0 and the duration. */
	private void skip(int seconds) {
		if (!loaded) {
			return;
		}
		// Example: at 10000 ms a 5 s back seek asks for 5000; at 2000 ms it asks for -3000, which
		// is clamped to 0; a target past the end is clamped to the duration.
		int position = mediaPlayer.getCurrentPosition() + seconds * 1000;
		mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
	}

	private void showProgress() {
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
		// setMax comes first so the new position is not clamped by a smaller maximum left from the
		// previous track.
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		txtTime.setText(DateUtil.toMinuteAndSecond(position) + " / "
				+ DateUtil.toMinuteAndSecond(duration));
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 0:
				// A message queued before onDestroy may arrive after the player is released.
				if (loaded) {
					showProgress();
				}
				break;
			case 1:
				if (!memoLines.isEmpty()) {
					// Shows the line and then advances; with two lines the index goes 0, 1, 0.
					txtMemo.setText(memoLines.get(memoIndex));
					memoIndex = (memoIndex + 1) % memoLines.size();
				}
				break;
			default:
				break;
		}
	}
}
