/*
 * Shows and edits one memo text kept in shared preferences under "memo.text". When nothing is
 * stored, the field starts with a help string, which is cleared on the first tap. Saving writes
 * the text, raises the memo-changed flag in PlayStatus and closes the screen. The close button
 * leaves without writing anything.
 */
package com.welnorio.looptheloop.memo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayStatus;

public class MemoActivity extends AppCompatActivity {
	SharedPreferences pref = null;
	EditText edtMemo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);

		pref = getSharedPreferences("com.welnorio.looptheloop_preferences", MODE_PRIVATE);

		edtMemo = findViewById(R.id.edtMemo);
		// An empty stored memo is treated as no memo, so the help text is shown in its place.
		if ("".equals(pref.getString("memo.text", ""))) {
			edtMemo.setText(R.string.text_memo_help);
		} else {
			edtMemo.setText(pref.getString("memo.text", ""));
		}
		edtMemo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field is cleared only while it still holds exactly the help text, so a tap
				// on a real memo leaves it untouched.
				if (edtMemo.getText().toString().equals(getString(R.string.text_memo_help))) {
					edtMemo.setText("");
				}
			}
		});

		Button btnSaveMemo = findViewById(R.id.btnSaveMemo);
		btnSaveMemo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shared flag lets code elsewhere see that the stored memo may differ from
				// what it last read.
				PlayStatus.setMemoChanged(true);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("memo.text", edtMemo.getText().toString());
				// commit() writes synchronously, so the new value is stored before finish() closes
				// the activity.
				editor.commit();
				finish();
			}
		});

		Button btnCloseMemo = findViewById(R.id.btnCloseMemo);
		btnCloseMemo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
