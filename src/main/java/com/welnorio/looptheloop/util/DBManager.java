/*
 * Opens LoopTheLoop.db at schema version 1, creating on first use a playList table of file names
 * and paths; onUpgrade leaves existing data untouched.
 */
package com.welnorio.looptheloop.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager extends SQLiteOpenHelper{

	public DBManager(Context mContext){
		super(mContext,"LoopTheLoop.db",null,1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table playList (fileName text, filePath text);");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//バージョンの変更に対応
		//今回は何もしないことにする
	}
}
