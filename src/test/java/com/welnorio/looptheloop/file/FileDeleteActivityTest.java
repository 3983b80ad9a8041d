/*
 * Drives the file-delete screen under Robolectric against a shared three-entry play list. It
 * checks that rows are sorted by name, that a row tap selects that row and that the select-all
 * button flips every row's selection. Delete removes the selected entries and raises the
 * play-list-changed flag, while cancel leaves both alone, and either path finishes the activity.
 */
package com.welnorio.looptheloop.file;

import static com.welnorio.looptheloop.TestSupport.addToPlayList;
import static com.welnorio.looptheloop.TestSupport.playList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteActivityTest {
    @Before
    public void fillPlayList() {
        addToPlayList("/music/b.mp3", "/music/a.mp3", "/music/c.mp3");
        // The flag lives in static PlayStatus state, so it is cleared here to let each test see
        // only what the activity itself sets.
        PlayStatus.setPlayListChanged(false);
    }


    @Test
    public void selectedRowsAreDeleted() {
        FileDeleteActivity activity = Robolectric.buildActivity(FileDeleteActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listFileForDelete);
        PlayListAdapter adapter = (PlayListAdapter) list.getAdapter();
        // Entries were added as b, a, c but show as a, b, c, so the adapter orders its rows by
        // file name.
        assertEquals("a.mp3", adapter.getFileName(0));
        assertEquals("c.mp3", adapter.getFileName(2));

        list.performItemClick(null, 0, 0);
        assertTrue(adapter.getSelected(0));
        // The button inverts the selection rather than setting it: row 0, already selected, turns
        // off while rows 1 and 2 turn on.
        activity.findViewById(R.id.btnSelectAllForDelete).performClick();
        assertFalse(adapter.getSelected(0));
        assertTrue(adapter.getSelected(1));
        assertTrue(adapter.getSelected(2));

        activity.findViewById(R.id.btnDeleteFile).performClick();
        // Only b.mp3 and c.mp3 were selected at this point, so a.mp3 is all that remains.
        assertEquals(List.of("a.mp3"), playList("fileName"));
        assertTrue(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelDeletesNothing() {
        FileDeleteActivity activity = Robolectric.buildActivity(FileDeleteActivity.class).setup().get();
        activity.findViewById(R.id.btnSelectAllForDelete).performClick();
        activity.findViewById(R.id.btnCancelDeleteFile).performClick();
        assertEquals(List.of("a.mp3", "b.mp3", "c.mp3"), playList("fileName"));
        assertFalse(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }
}
