/*
 * Tests MainActivity under Robolectric with two play-list rows whose media ShadowMediaPlayer
 * registers as 20-second tracks, so the play position advances only while the tests idle the main
 * looper. Each test opens the activity through a controller and drives its buttons, list taps,
 * seek bar and focus listener. It then checks the player, the views and the static PlayStatus, and
 * controller.pause().resume() replays onResume after a setting or flag changes. Because PlayStatus
 * outlives each test, @Before resets the flags the tests rely on, and @After destroys the activity
 * so its threads stop.
 */
package com.welnorio.looptheloop;

import static com.welnorio.looptheloop.TestSupport.addToPlayList;
import static com.welnorio.looptheloop.TestSupport.preferences;
import static com.welnorio.looptheloop.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnorio.looptheloop.file.FileAddActivity;
import com.welnorio.looptheloop.file.FileDeleteActivity;
import com.welnorio.looptheloop.memo.MemoActivity;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private ActivityController<MainActivity> controller;

    @Before
    public void fillPlayList() {
        // The rows are inserted b then a, yet the first test expects a.mp3 at row 0, so every test
        // treats row 0 as a.mp3 and row 1 as b.mp3.
        addToPlayList("/music/b.mp3", "/music/a.mp3");
        for (String path : new String[]{"/music/a.mp3", "/music/b.mp3"}) {
            // 20000 ms duration with no preparation delay, so prepare returns ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
        }
        PlayStatus.setSelectedPosition(0);
        PlayStatus.setPlayListChanged(false);
        PlayStatus.setBlockStatus(0);
        PlayStatus.setLoopFlag(0);
        PlayStatus.setMemoChanged(false);
        PlayStatus.setPausedByRinging(false);
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Running destroy calls onDestroy, which stops the three threads and releases the
            // player.
            controller.pause().stop().destroy();
        }
    }

    private MainActivity open() {
        // setup runs the activity through create and resume, so the threads are already started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void idleFor(long millis) {
        // Advancing the main-looper clock also advances the shadow player's position by the same
        // amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    @Test
    public void opensWithThePlayListAndTheSavedSettings() {
        // commit writes synchronously before open, so onCreate reads these values; the numbers are
        // strings because the activity parses them.
        preferences().edit().putString("play.longSkipInterval", "9").putString("play.shortSkipInterval", "4")
                .putString("repeat.backwardInterval", "300").putBoolean("memo.displayEnabled", false)
                .putString("memo.displayInterval", "2").putBoolean("play.keepScreenOn", true).commit();
        MainActivity activity = open();

        PlayListAdapter adapter = (PlayListAdapter) ((ListView) activity.findViewById(R.id.listPlay)).getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("a.mp3", adapter.getFileName(0));
        assertEquals(9, PlayStatus.getLongSkipInterval());
        assertEquals(4, PlayStatus.getShortSkipInterval());
        assertEquals(300, PlayStatus.getRepeatBackwardInterval());
        assertFalse(PlayStatus.isMemoDisplayEnabled());
        assertEquals(2, PlayStatus.getMemoDisplayInterval());
        assertTrue(PlayStatus.isKeepScreenOn());
    }

    @Test
    public void tapPlaysTheTrackAndProgressShowsAndDragSeeks() throws Exception {
        MainActivity activity = open();
        ((ListView) activity.findViewById(R.id.listPlay)).performItemClick(null, 1, 1);
        assertEquals(1, PlayStatus.getSelectedPosition());
        assertTrue(activity.mediaPlayer.isPlaying());
        idleFor(5000);

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Progress arrives as thread messages that land only while the looper is idled, so the
        // test polls; after 5 s of play the bar reads 5000 of 20000.
        waitUntil(() -> seekBar.getProgress() > 0);
        assertEquals(20000, seekBar.getMax());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05 / 0:20", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());

        // fromUser true makes the listener seek; idling lets the seek complete and its listener
        // rewrite the time text.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        idleFor(0);
        assertEquals(12000, activity.mediaPlayer.getCurrentPosition());
        assertEquals("0:12 / 0:20", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
    }

    @Test
    public void playButtonStartsPausesAndResumes() {
        MainActivity activity = open();
        // Nothing is loaded yet, so the first click prepares row 0; the 2 s idled while paused
        // leave the position at 2000, and the third click resumes without preparing again.
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        idleFor(2000);
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        idleFor(2000);
        assertEquals(2000, activity.mediaPlayer.getCurrentPosition());
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
    }

    @Test
    public void skipsMoveByTheirIntervalsWithinTheTrack() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnPlay).performClick();
        idleFor(10000);
        int[] buttons = {R.id.btnLongBack, R.id.btnShortBack, R.id.btnLongBack, R.id.btnShortForward,
                R.id.btnLongForward};
        // Trace from 10000 with intervals 5 and 3: back 5 gives 5000, back 3 gives 2000, back 5
        // gives -3000 clamped to 0, forward 3 gives 3000, forward 5 gives 8000.
        int[] positions = {5000, 2000, 0, 3000, 8000};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            idleFor(0);
            assertEquals(positions[i], activity.mediaPlayer.getCurrentPosition());
        }
        idleFor(10000);
        // At 18000, forward 5 asks for 23000, which is clamped to the 20000 duration; the
        // seek-complete listener then moves the bar to the end as well.
        activity.findViewById(R.id.btnLongForward).performClick();
        idleFor(0);
        assertEquals(20000, activity.mediaPlayer.getCurrentPosition());
        assertEquals(20000, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void filesAddedShowOnResume() throws Exception {
        // The add screen lists the storage root at row 0; tapping it opens the folder, where row 0
        // is ".." and row 1 is c.mp3.
        storage.newFile("c.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        MainActivity activity = open();

        FileAddActivity fileAdd = Robolectric.buildActivity(FileAddActivity.class).setup().get();
        ListView listFile = fileAdd.findViewById(R.id.listFile);
        listFile.performItemClick(null, 0, 0);
        listFile.performItemClick(null, 1, 1);
        fileAdd.findViewById(R.id.btnAddFile).performClick();

        // The add sets the play-list flag, and this resume reloads the list, placing c.mp3 after a
        // and b.
        controller.pause().resume();
        PlayListAdapter adapter = (PlayListAdapter) ((ListView) activity.findViewById(R.id.listPlay)).getAdapter();
        assertEquals("c.mp3", adapter.getFileName(2));
        assertFalse(PlayStatus.isPlayListChanged());
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        MainActivity activity = open();
        int[] items = {R.id.menuAddFile, R.id.menuDeleteFile, R.id.menuMemo, R.id.menuSettings};
        Class<?>[] screens = {FileAddActivity.class, FileDeleteActivity.class, MemoActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // clickMenuItem returns the value of onOptionsItemSelected, so true means the item was
            // handled.
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void keepScreenOnSettingSetsTheWindowFlag() {
        preferences().edit().putBoolean("play.keepScreenOn", true).commit();
        MainActivity activity = open();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // onResume reads PlayStatus, not the preferences, so changing the status alone clears the
        // flag.
        PlayStatus.setKeepScreenOn(false);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void blockRepeatGoesBackToItsBeginLessTheBackwardInterval() throws Exception {
        MainActivity activity = open();
        Button btnBlock = activity.findViewById(R.id.btnBlock);
        activity.findViewById(R.id.btnPlay).performClick();
        idleFor(3000);
        btnBlock.performClick();
        // A tap at 3000 minus the default 700 ms backward interval gives 2300.
        assertEquals(2300, PlayStatus.getBlockBegin());
        idleFor(2000);
        btnBlock.performClick();
        // Tapped at 3000 + 2000 ms; the end is stored without any offset.
        assertEquals(5000, PlayStatus.getBlockEnd());
        assertEquals(2, PlayStatus.getBlockStatus());
        assertEquals(activity.getResources().getStringArray(R.array.block_status)[2], btnBlock.getText());

        idleFor(1000);
        // Once playback passes the end, the position is expected back at exactly 2300, which is
        // set from the monitor thread, so the test polls.
        waitUntil(() -> activity.mediaPlayer.getCurrentPosition() < 5000);
        assertEquals(2300, activity.mediaPlayer.getCurrentPosition());

        btnBlock.performClick();
        assertEquals(0, PlayStatus.getBlockStatus());
        activity.findViewById(R.id.btnLongBack).performClick();
        idleFor(0);
        // After clearing, a long back from near 2300 lands on 0, and a new block begin of 0 - 700
        // is clamped to 0.
        btnBlock.performClick();
        assertEquals(0, PlayStatus.getBlockBegin());
    }

    @Test
    public void loopModesAtTheTracksEnd() {
        MainActivity activity = open();
        ListView listPlay = activity.findViewById(R.id.listPlay);
        Button btnLoop = activity.findViewById(R.id.btnLoop);

        listPlay.performItemClick(null, 0, 0);
        // With loop mode 0, 21 s runs past the 20 s track, which stops.
        idleFor(21000);
        assertFalse(activity.mediaPlayer.isPlaying());

        btnLoop.performClick();
        assertEquals(activity.getResources().getStringArray(R.array.loop_modes)[1], btnLoop.getText());
        listPlay.performItemClick(null, 0, 0);
        idleFor(21000);
        // Loop mode 1 restarts the same track, so it is still playing with row 0 selected.
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(0, PlayStatus.getSelectedPosition());

        btnLoop.performClick();
        // Loop mode 2 played from the last row wraps around to row 0.
        listPlay.performItemClick(null, 1, 1);
        idleFor(21000);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(0, PlayStatus.getSelectedPosition());
    }

    @Test
    public void memoLinesShowInTurnAndFollowTheSettingAndEdits() throws Exception {
        // The blank middle line is dropped, so with a 1 s interval the memo alternates between one
        // and two.
        preferences().edit().putString("memo.text", "one\n\ntwo").putString("memo.displayInterval", "1").commit();
        MainActivity activity = open();
        TextView txtMemo = activity.findViewById(R.id.txtMemo);
        waitUntil(() -> "one".contentEquals(txtMemo.getText()));
        waitUntil(() -> "two".contentEquals(txtMemo.getText()));
        waitUntil(() -> "one".contentEquals(txtMemo.getText()));

        PlayStatus.setMemoDisplayEnabled(false);
        controller.pause().resume();
        assertEquals(View.GONE, txtMemo.getVisibility());

        // New text plus the changed flag makes the resume reload the memo from its first line and
        // clear the flag.
        preferences().edit().putString("memo.text", "three").commit();
        PlayStatus.setMemoChanged(true);
        PlayStatus.setMemoDisplayEnabled(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, txtMemo.getVisibility());
        waitUntil(() -> "three".contentEquals(txtMemo.getText()));
        assertFalse(PlayStatus.isMemoChanged());
    }

    @Test
    public void transientFocusLossPausesAndRegainedFocusResumes() {
        MainActivity activity = open();
        activity.findViewById(R.id.btnPlay).performClick();
        // This is the listener that resume passed with its focus request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(
                (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(PlayStatus.isPausedByRinging());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.mediaPlayer.isPlaying());
        assertFalse(PlayStatus.isPausedByRinging());
    }
}
