/*
 * Screen for choosing play-list entries to delete. It fills a list with a PlayListAdapter, and
 * each handler reads that same adapter back from the list view, changes the selection flags on it
 * and redraws. Delete removes the selected entries, raises the play-list-changed flag in
 * PlayStatus and closes the screen. Cancel only closes it.
 */
package com.welnorio.looptheloop.file;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayListAdapter;
import com.welnorio.looptheloop.play.PlayStatus;

public class FileDeleteActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filedelete);

        // for select all button
        Button btnSelectAll = findViewById(R.id.btnSelectAllForDelete);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listFileForDelete = findViewById(R.id.listFileForDelete);
                PlayListAdapter adapter = (PlayListAdapter)listFileForDelete.getAdapter();

                // Flips every entry rather than setting it, so entries already selected become
                // unselected. With nothing selected beforehand, this selects all.
                for (int i = 0; i < adapter.getCount(); i++) {
                    adapter.toggleSelected(i);
                }

                adapter.notifyDataSetChanged();
            }
        });

        // for delete button
        Button btnDeleteFile = findViewById(R.id.btnDeleteFile);
        btnDeleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listFileForDelete = findViewById(R.id.listFileForDelete);
                PlayListAdapter adapter = (PlayListAdapter)listFileForDelete.getAdapter();

                adapter.deleteSelectedList();
                adapter.notifyDataSetChanged();

                // Marks the play list as changed in the shared PlayStatus state before the screen
                // closes.
                PlayStatus.setPlayListChanged(true);

                finish();
            }
        });

        // for cancel button
        Button btnCancelDeleteFile = findViewById(R.id.btnCancelDeleteFile);
        btnCancelDeleteFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView listFileForDelete = findViewById(R.id.listFileForDelete);
        // The adapter is attached after the buttons are wired. The button handlers fetch it from
        // the list only when clicked, so they always work on this instance.
        PlayListAdapter adapterPlayList = new PlayListAdapter(this);

        listFileForDelete.setAdapter(adapterPlayList);
        listFileForDelete.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                PlayListAdapter playListAdapter = (PlayListAdapter) parent.getAdapter();
                // A tap toggles only the tapped row, and the redraw shows its new colour.
                playListAdapter.toggleSelected(position);
                playListAdapter.notifyDataSetChanged();
            }
        });
    }
}
