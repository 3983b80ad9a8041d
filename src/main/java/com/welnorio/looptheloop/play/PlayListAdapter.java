/*
 * Backs a list view with the rows of the playList table, each kept as a map of fileName, filePath
 * and a fileSelected flag that exists only in memory. loadPlayList reads every row and sorts the
 * rows by name with the locale collator. getView colors selected names blue and others grey-black.
 * Selection is either single through setSelected or per row through toggleSelected, and
 * deleteSelectedList removes the selected rows from both the table and the list.
 */
package com.welnorio.looptheloop.play;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.util.DBManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class PlayListAdapter extends BaseAdapter {
	private static final String TAG = PlayListAdapter.class.toString();
	
	private Context context;
	private ArrayList<HashMap<String, Object>> fileList = 
		new ArrayList<HashMap<String, Object>>();

	/** アダプタのコンストラクタ */
	public PlayListAdapter(Context c) {
		context = c;
		loadPlayList();
	}

	/** リスト件数を返す */
	@Override
	public int getCount() {
		return fileList.size();
	}

	/** ファイルデータを返す */
	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if (position < fileList.size()) {
			return fileList.get(position);
		} else {
			return null;
		}
	}

	/** ファイルデータのIDを返す */
	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when rows are deleted or reloaded.
		return position;
	}

	/** 各項目のViewを生成して返す */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		// A recycled row view is reused, and a new one is inflated only when none is passed in.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(
				R.layout.activity_item_play, null);
		}

		TextView txtName = view.findViewById(R.id.fileName);
		txtName.setText(fileList.get(position).get("fileName").toString());
		if ((Boolean) fileList.get(position).get("fileSelected")) {
			txtName.setTextColor(Color.rgb(0x55, 0xaa, 0xff));
		} else {
			txtName.setTextColor(Color.argb(0x8a, 0, 0, 0));
		}

		return view;
	}

	/** 選曲リストを読み込む */
	public void loadPlayList() {
		// Clearing first makes a reload replace the list; selection flags all start false again.
		fileList.clear();
		SQLiteDatabase db = null;
		Cursor cur = null;
		try {
			db = new DBManager(context).getReadableDatabase();
			cur = db.query("playList", new String[] {"fileName", "filePath"}, null, null, null, null, null);
			while (cur.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("fileName", cur.getString(0));
				map.put("filePath", cur.getString(1));
				map.put("fileSelected", false);
				fileList.add(map);
			}
			
			Comparator<HashMap<String, Object>> fileListComparator = new Comparator<HashMap<String, Object>>() {
			    @Override public int compare(HashMap<String, Object> obj1, HashMap<String, Object> obj2) {
			        Collator col = Collator.getInstance();
			        // Collator orders the names by the default locale, so case and accents sort as
			        // a reader expects, not by raw char codes.
			        return col.compare(obj1.get("fileName"), obj2.get("fileName"));// 第一引数と第二引数を比較
			    }
			};
			Collections.sort(fileList, fileListComparator);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (cur != null) cur.close();
			if (db != null) db.close();
		}
	}

	/** 選択中のアイテムをすべて削除する */
	public void deleteSelectedList() {
		SQLiteDatabase db = null;
		try {
			db = new DBManager(context).getWritableDatabase();
			// Walking backwards keeps the indexes still to be visited valid after each remove(i).
			for (int i = getCount() - 1; i >= 0; i--) {
				if ((Boolean) fileList.get(i).get("fileSelected")) {
					// Rows are matched on both name and path, so every table row with that exact
					// pair is deleted.
					db.delete("playList", 
							"fileName=? and filePath=?", 
							new String[] {
							fileList.get(i).get("fileName").toString(), 
							fileList.get(i).get("filePath").toString()});
					fileList.remove(i);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (db != null) db.close();
		}
	}

	/** Selectedの取得 */
	public boolean getSelected(int position){
		return (Boolean) fileList.get(position).get("fileSelected");
	}
	
	/** 指定アイテムのSelectedのセット */
	public void setSelected(int position, boolean selected){
		// Every flag is cleared first, leaving at most one row selected; a position past the end
		// only clears.
		for (int i = 0; i < fileList.size(); i++){
			fileList.get(i).put("fileSelected", false);
		}
		if (position < fileList.size()) {
			fileList.get(position).put("fileSelected", selected);
		}
	}
	
	/** Selectedの位置を取得 */
	public int getSelectedPosition(){
		// Returns the first selected index; with none selected it returns the last index (3 rows
		// give 2), and 0 for an empty list.
		int position = 0;
		for (int i = 0; i < fileList.size(); i++){
			if ((Boolean) fileList.get(i).get("fileSelected")) {
				return i;
			}
			position = i;
		}
		return position;
	}

	/** Selected を反転し、その結果を返す */
	public boolean toggleSelected(int position) {
		// Returns the new state, so a row that was false becomes and returns true.
		boolean selected = (Boolean) fileList.get(position).get("fileSelected");
		fileList.get(position).put("fileSelected", !selected);
		return !selected;
	}
	
	/** ファイル名を返す */
	public String getFileName(int position){
		return fileList.get(position).get("fileName").toString();
	}
	
	/** ファイルパスを返す */
	public String getFilePath(int position){
		return fileList.get(position).get("filePath").toString();
	}

}
