package com.welnorio.looptheloop.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.util.DBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteActivityTest {
    @Before
    public void fillPlayList() {
        SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String name : new String[]{"b.mp3", "a.mp3", "c.mp3"}) {
            ContentValues row = new ContentValues();
            row.put("fileName", name);
            row.put("filePath", "/music/" + name);
            db.insert("playList", null, row);
        }
        db.close();
        PlayStatus.setPlayListChanged(false);
    }

    private static List<String> playListNames() {
        SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.query("playList", new String[]{"fileName"}, null, null, null, null, "fileName");
        List<String> names = new ArrayList<>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return names;
    }

    @Test
    public void selectedRowsAreDeleted() {
        FileDeleteActivity activity = Robolectric.buildActivity(FileDeleteActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listFileForDelete);
        PlayListAdapter adapter = (PlayListAdapter) list.getAdapter();
        assertEquals("a.mp3", adapter.getFileName(0));
        assertEquals("c.mp3", adapter.getFileName(2));

        list.performItemClick(null, 0, 0);
        assertTrue(adapter.getSelected(0));
        activity.findViewById(R.id.btnSelectAllForDelete).performClick();
        assertFalse(adapter.getSelected(0));
        assertTrue(adapter.getSelected(1));
        assertTrue(adapter.getSelected(2));

        activity.findViewById(R.id.btnDeleteFile).performClick();
        assertEquals(List.of("a.mp3"), playListNames());
        assertTrue(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDeletesNothing() {
        FileDeleteActivity activity = Robolectric.buildActivity(FileDeleteActivity.class).setup().get();
        activity.findViewById(R.id.btnSelectAllForDelete).performClick();
        activity.findViewById(R.id.btnCancelDeleteFile).performClick();
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), playListNames());
        assertFalse(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }
}
