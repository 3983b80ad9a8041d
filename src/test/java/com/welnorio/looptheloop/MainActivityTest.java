package com.welnorio.looptheloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welnorio.looptheloop.file.FileAddActivity;
import com.welnorio.looptheloop.file.FileDeleteActivity;
import com.welnorio.looptheloop.memo.MemoActivity;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.settings.SettingsActivity;
import com.welnorio.looptheloop.util.DBManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String name : new String[]{"b.mp3", "a.mp3"}) {
            ContentValues row = new ContentValues();
            row.put("fileName", name);
            row.put("filePath", "/music/" + name);
            db.insert("playList", null, row);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/" + name),
                    new ShadowMediaPlayer.MediaInfo(20000, 0));
        }
        db.close();
        PlayStatus.setSelectedPosition(0);
        PlayStatus.setPlayListChanged(false);
    }

    @After
    public void destroy() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensWithThePlayListAndTheSavedSettings() {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.welnorio.looptheloop_preferences", Context.MODE_PRIVATE).edit()
                .putString("play.longSkipInterval", "9").putString("play.shortSkipInterval", "4")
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
        long end = System.currentTimeMillis() + 5000;
        while (seekBar.getProgress() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(20000, seekBar.getMax());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:5 / 0:20", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        idleFor(0);
        assertEquals(12000, activity.mediaPlayer.getCurrentPosition());
        assertEquals("0:12 / 0:20", ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
    }

    @Test
    public void playButtonStartsPausesAndResumes() {
        MainActivity activity = open();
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
        int[] positions = {5000, 2000, 0, 3000, 8000};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            idleFor(0);
            assertEquals(positions[i], activity.mediaPlayer.getCurrentPosition());
        }
        idleFor(10000);
        activity.findViewById(R.id.btnLongForward).performClick();
        idleFor(0);
        assertEquals(20000, activity.mediaPlayer.getCurrentPosition());
        assertEquals(20000, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void filesAddedShowOnResume() throws Exception {
        storage.newFile("c.mp3");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        MainActivity activity = open();

        FileAddActivity fileAdd = Robolectric.buildActivity(FileAddActivity.class).setup().get();
        ListView listFile = fileAdd.findViewById(R.id.listFile);
        listFile.performItemClick(null, 0, 0);
        listFile.performItemClick(null, 1, 1);
        fileAdd.findViewById(R.id.btnAddFile).performClick();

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
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void keepScreenOnSettingSetsTheWindowFlag() {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.welnorio.looptheloop_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("play.keepScreenOn", true).commit();
        MainActivity activity = open();
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PlayStatus.setKeepScreenOn(false);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
