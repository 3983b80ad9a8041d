package com.welnorio.looptheloop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.welnorio.looptheloop.util.DBManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class TestSupport {
    /** Idles the main looper, where the threads' messages and seeks land, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The app's preferences file, where SettingsActivity and MemoActivity store their values. */
    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.welnorio.looptheloop_preferences", Context.MODE_PRIVATE);
    }

    /** Inserts a playList row for each path, named after its file. */
    public static void addToPlayList(String... paths) {
        SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String path : paths) {
            ContentValues row = new ContentValues();
            row.put("fileName", new File(path).getName());
            row.put("filePath", path);
            db.insert("playList", null, row);
        }
        db.close();
    }

    /** The values of one playList column, sorted. */
    public static List<String> playList(String column) {
        SQLiteDatabase db = new DBManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor cursor = db.query("playList", new String[]{column}, null, null, null, null, column);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        return values;
    }
}
