/*
 * Checks the memo editor under Robolectric. With no memo stored it shows the help text, which a
 * tap clears, and save writes the text under memo.text and sets the memo-changed flag. A stored
 * memo is shown as it is, and close throws away edits without touching the store or the flag.
 * Either button finishes the activity.
 */
package com.welnorio.looptheloop.memo;

import static com.welnorio.looptheloop.TestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {
    private SharedPreferences pref;

    @Before
    public void clearFlag() {
        // The test seeds and reads the same preferences the activity uses, and it resets the
        // static memo flag, which another test may have left set.
        pref = preferences();
        PlayStatus.setMemoChanged(false);
    }

    @Test
    public void helpTextClearsOnTapAndSaveStoresTheMemo() {
        MemoActivity activity = Robolectric.buildActivity(MemoActivity.class).setup().get();
        EditText edtMemo = activity.findViewById(R.id.edtMemo);
        assertEquals(activity.getString(R.string.text_memo_help), edtMemo.getText().toString());
        edtMemo.performClick();
        assertEquals("", edtMemo.getText().toString());

        edtMemo.setText("breathe\nrelax");
        activity.findViewById(R.id.btnSaveMemo).performClick();
        // Line breaks survive the round trip through the preference store.
        assertEquals("breathe\nrelax", pref.getString("memo.text", null));
        assertTrue(PlayStatus.isMemoChanged());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedMemoShowsAndCloseStoresNothing() {
        pref.edit().putString("memo.text", "breathe").commit();
        MemoActivity activity = Robolectric.buildActivity(MemoActivity.class).setup().get();
        EditText edtMemo = activity.findViewById(R.id.edtMemo);
        assertEquals("breathe", edtMemo.getText().toString());
        // The tap is followed by an edit that close must discard, so the stored text stays
        // breathe.
        edtMemo.performClick();
        edtMemo.setText("relax");
        activity.findViewById(R.id.btnCloseMemo).performClick();
        assertEquals("breathe", pref.getString("memo.text", null));
        assertFalse(PlayStatus.isMemoChanged());
        assertTrue(activity.isFinishing());
    }
}
