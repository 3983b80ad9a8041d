package com.welnorio.looptheloop;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayProgressThread;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.play.ProgressHandler;
import com.welnorio.looptheloop.settings.SettingsActivity;
import com.welnorio.looptheloop.util.DateUtil;
import com.welnorio.looptheloop.util.MessageHandler;

import java.io.IOException;

/**
 * The player screen: plays the play list with one MediaPlayer and opens the other screens from
 * its menu.
 */
public class MainActivity extends AppCompatActivity implements MessageHandler {
	private final static String TAG = "# MainActivity";

	SharedPreferences pref = null;
	MediaPlayer mediaPlayer = null;
	// Whether mediaPlayer holds a prepared track
	boolean loaded = false;
	PlayListAdapter adapterPlayList = null;
	PlayProgressThread playProgressThread = null;
	SeekBar seekBar = null;
	TextView txtTime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The settings that SettingsActivity stores are in force from the start.
		pref = getSharedPreferences("com.welnorio.looptheloop_preferences", MODE_PRIVATE);
		PlayStatus.setLongSkipInterval(Integer.parseInt(pref.getString("play.longSkipInterval", "5")));
		PlayStatus.setShortSkipInterval(Integer.parseInt(pref.getString("play.shortSkipInterval", "3")));
		PlayStatus.setRepeatBackwardInterval(Integer.parseInt(pref.getString("repeat.backwardInterval", "700")));
		PlayStatus.setMemoDisplayEnabled(pref.getBoolean("memo.displayEnabled", true));
		PlayStatus.setMemoDisplayInterval(Integer.parseInt(pref.getString("memo.displayInterval", "5")));
		PlayStatus.setKeepScreenOn(pref.getBoolean("play.keepScreenOn", false));

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				showProgress();
			}
		});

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
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					playProgressThread.setPause(true);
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

		// The thread sleeps until play starts.
		playProgressThread = new PlayProgressThread(this, mediaPlayer, new ProgressHandler(this));
		playProgressThread.setPause(true);
		playProgressThread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (PlayStatus.isPlayListChanged()) {
			adapterPlayList.loadPlayList();
			adapterPlayList.notifyDataSetChanged();
			PlayStatus.setPlayListChanged(false);
		}

		if (PlayStatus.isKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onDestroy() {
		playProgressThread.setStop(true);
		playProgressThread.interrupt();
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

	/** Selects the row and plays its file from the start. */
	private void play(int position) {
		adapterPlayList.setSelected(position, true);
		adapterPlayList.notifyDataSetChanged();
		PlayStatus.setSelectedPosition(position);

		mediaPlayer.reset();
		loaded = false;
		try {
			mediaPlayer.setDataSource(adapterPlayList.getFilePath(position));
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		loaded = true;
		resume();
	}

	private void resume() {
		mediaPlayer.start();
		playProgressThread.setPause(false);
		playProgressThread.interrupt();
	}

	/** Moves the position by the given seconds, within 0 and the duration. */
	private void skip(int seconds) {
		if (!loaded) {
			return;
		}
		int position = mediaPlayer.getCurrentPosition() + seconds * 1000;
		mediaPlayer.seekTo(Math.max(0, Math.min(position, mediaPlayer.getDuration())));
	}

	private void showProgress() {
		int position = mediaPlayer.getCurrentPosition();
		int duration = mediaPlayer.getDuration();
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
			default:
				break;
		}
	}
}
