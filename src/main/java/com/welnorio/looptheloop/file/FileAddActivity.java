/*
 * A screen for browsing device storage through a FileListAdapter, marking audio files and adding
 * them to the playList table. On creation it requests the audio-read permission that fits the SDK
 * level. It then wires the select-all, add and cancel buttons and the row taps to the adapter held
 * by the ListView. Tapping a directory row reloads the adapter with that directory, and tapping a
 * file row toggles its mark. Adding skips paths already stored, sets the PlayStatus changed flag
 * and closes the screen.
 */
package com.welnorio.looptheloop.file;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayStatus;
import com.welnorio.looptheloop.util.DBManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileAddActivity extends AppCompatActivity {
    private final static String TAG = "# FileAddActivity";
    /**
     * Request codes sent with each permission request; onRequestPermissionsResult tells the two
     * results apart by these values.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;
    private static final int PERMISSIONS_REQUEST_READ_MEDIA_AUDIO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fileadd);

        // Check permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // READ_MEDIA_AUDIO exists from API 33 (TIRAMISU); older devices need
            // READ_EXTERNAL_STORAGE instead. The request runs without waiting, so the listing
            // below is built before the user answers.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_MEDIA_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_MEDIA_AUDIO}, PERMISSIONS_REQUEST_READ_MEDIA_AUDIO);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_MEDIA_AUDIO}, PERMISSIONS_REQUEST_READ_MEDIA_AUDIO);
                }
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
            }
        }

        // for select all button
        Button btnSelectAll = findViewById(R.id.btnSelectAll);
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listFile = findViewById(R.id.listFile);
                FileListAdapter adapter = (FileListAdapter)listFile.getAdapter();

                // Every file row's mark is flipped rather than set, so marked files become
                // unmarked. For example, with files A (marked) and B (unmarked), one press leaves
                // only B marked. Directory, ".." and storage-root rows have isFile false and are
                // never touched.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.isFile(i)) {
                        adapter.toggleSelected(i);
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });

        // for add file button
        Button btnAddFile = findViewById(R.id.btnAddFile);
        btnAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    // A new database handle is opened on each click; the finally block closes it
                    // together with the cursor, even when a step fails.
                    db = new DBManager(v.getContext()).getWritableDatabase();
                    cursor = db.query("playList",
                            new String[]{"fileName", "filePath"},
                            null, null, null, null, "fileName");

                    List<String> list_filePath_From_DB = new ArrayList<String>();
                    while (cursor.moveToNext()) {
                        // Index 1 is filePath because of the column order in the query projection.
                        // The fileName ordering does not matter here, since the list is used only
                        // for contains checks.
                        list_filePath_From_DB.add(cursor.getString(1));
                    }

                    ListView listFile = findViewById(R.id.listFile);
                    FileListAdapter adapter = (FileListAdapter)listFile.getAdapter();

                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (!adapter.getSelected(i)) {
                            continue;
                        }

                        // Paths already in playList are skipped, so adding the same file again
                        // never creates a second row.
                        if (list_filePath_From_DB.contains(adapter.getFilePath(i))) {
                            continue;
                        }

                        ContentValues record = new ContentValues();
                        record.put("fileName", adapter.getFileName(i));
                        record.put("filePath", adapter.getFilePath(i));

                        // Each insert runs on its own, with no enclosing transaction, so rows
                        // inserted before a later failure remain in the table.
                        db.insert("playList", null, record);
                    }
                } catch (Exception e) {
                    Log.e(FileAddActivity.class.toString(), e.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (db != null) {
                        db.close();
                    }
                }

                // These run after the try block whether or not an exception was caught, so the
                // play list is flagged as changed and the screen closes even when nothing was
                // inserted.
                PlayStatus.setPlayListChanged(true);
                finish();
            }
        });

        // for cancel button
        Button btnCancelAddFile = findViewById(R.id.btnCancelAddFile);
        btnCancelAddFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter is built after the button listeners are set. This works because each
        // listener reads the adapter from the ListView only when it is clicked.
        ListView listFile = findViewById(R.id.listFile);
        FileListAdapter adapterFileList = new FileListAdapter(this);

        listFile.setAdapter(adapterFileList);
        listFile.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                FileListAdapter fileListAdapter = (FileListAdapter) parent.getAdapter();

                HashMap<String, Object> item = (HashMap<String, Object>) fileListAdapter.getItem(position);
                File selectedFile = new File(item.get("filePath").toString());

                // Root and ".." rows are directories too, so they navigate. loadFiles itself
                // switches back to the storage-root list when the path is the parent of a root.
                if (selectedFile.isDirectory()) {
                    fileListAdapter.loadFiles(selectedFile.getPath());
                } else {
                    fileListAdapter.toggleSelected(position);
                }

                // The refresh is needed in both branches, because toggling a mark changes the text
                // colour and loading a directory replaces the whole list.
                fileListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array counts as a denial here. On denial a toast explains the
        // need, but the screen stays open with whatever listing it could build.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // The SDK test repeats the one used when the request was made, so a result is
                // handled only for the permission that fits the running version.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "READ_EXTERNAL_STORAGE acquired");
                    } else {
                        Log.e(TAG, "READ_EXTERNAL_STORAGE not acquired");
                        Toast.makeText(getApplicationContext(),
                                R.string.message_permission_read_external_storage,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case PERMISSIONS_REQUEST_READ_MEDIA_AUDIO: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.e(TAG, "READ_MEDIA_AUDIO acquired");
                    } else {
                        Log.e(TAG, "READ_MEDIA_AUDIO not acquired");
                        Toast.makeText(getApplicationContext(),
                                R.string.message_permission_read_media_audio,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
        }
    }
}
