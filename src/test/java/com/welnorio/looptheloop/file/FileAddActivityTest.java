/*
 * Tests FileAddActivity's browser against a temporary folder set as external storage, where row 0
 * of the first listing is that storage root and tapping it lists the folder. Each test fills the
 * folder with visible and hidden folders, audio files in two letter cases, a text file and a
 * hidden audio file, so the expected listing shows the filtering and sorting. The tests cover
 * selection, the select-all toggle, adding to the play list, cancel, the parent entry, roots when
 * storage is missing, and the toast shown for a refused permission.
 */
package com.welnorio.looptheloop.file;

import static com.welnorio.looptheloop.TestSupport.addToPlayList;
import static com.welnorio.looptheloop.TestSupport.playList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListView;

import com.welnorio.looptheloop.R;
import com.welnorio.looptheloop.play.PlayStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileAddActivityTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void makeStorage() throws Exception {
        // The expected listing is "..", a, b, C.WAV, z.mp3: dot entries and notes.txt are left
        // out, and folders come before files, each group in order.
        for (String folder : new String[]{"b", "a", ".hidden"}) {
            storage.newFolder(folder);
        }
        for (String file : new String[]{"z.mp3", "C.WAV", "notes.txt", ".x.mp3"}) {
            storage.newFile(file);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        // PlayStatus is static and outlives each test, so the flag is cleared before the add and
        // cancel checks.
        PlayStatus.setPlayListChanged(false);
    }

    private FileAddActivity openStorageRoot() {
        FileAddActivity activity = Robolectric.buildActivity(FileAddActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listFile);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        assertEquals(activity.getString(R.string.storage_external), adapter.getFileName(0));
        list.performItemClick(null, 0, 0);
        return activity;
    }


    @Test
    public void foldersThenAudioFilesAreListedAndSelectedFilesAddedOnce() {
        String known = new File(storage.getRoot(), "z.mp3").getPath();
        // z.mp3 is already on the play list, so adding it again must leave a single entry for it.
        addToPlayList(known);

        FileAddActivity activity = openStorageRoot();
        ListView list = activity.findViewById(R.id.listFile);
        FileListAdapter adapter = (FileListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getFileName(i));
        }
        assertEquals(List.of("..", "a", "b", "C.WAV", "z.mp3"), names);

        list.performItemClick(null, 3, 3);
        assertTrue(adapter.getSelected(3));
        // From the asserts, select-all flips each file's selection and leaves folders unselected:
        // C.WAV goes from on to off and z.mp3 from off to on, and a second click flips them back.
        activity.findViewById(R.id.btnSelectAll).performClick();
        assertFalse(adapter.getSelected(1));
        assertFalse(adapter.getSelected(3));
        assertTrue(adapter.getSelected(4));
        activity.findViewById(R.id.btnSelectAll).performClick();
        assertTrue(adapter.getSelected(3));
        assertFalse(adapter.getSelected(4));
        list.performItemClick(null, 4, 4);

        activity.findViewById(R.id.btnAddFile).performClick();
        // playList sorts by path, so the expected list is C.WAV's path followed by the one z.mp3
        // entry.
        assertEquals(List.of(new File(storage.getRoot(), "C.WAV").getPath(), known), playList("filePath"));
        assertTrue(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentEntryGoesBackToTheStorageRoots() {
        FileAddActivity activity = openStorageRoot();
        ListView list = activity.findViewById(R.id.listFile);
        list.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.storage_external),
                ((FileListAdapter) list.getAdapter()).getFileName(0));
    }

    @Test
    public void cancelAddsNothing() {
        FileAddActivity activity = openStorageRoot();
        ((ListView) activity.findViewById(R.id.listFile)).performItemClick(null, 4, 4);
        activity.findViewById(R.id.btnCancelAddFile).performClick();
        assertTrue(playList("filePath").isEmpty());
        assertFalse(PlayStatus.isPlayListChanged());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unavailableStorageIsLeftOutOfTheRoots() {
        // A null entry from getExternalFilesDirs stands for storage that is not available; the
        // only root left is the storage directory set in @Before.
        FileListAdapter adapter = new FileListAdapter(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{null};
            }
        });
        assertEquals(storage.getRoot().getPath(), adapter.getFilePath(0));
    }

    @Test
    public void refusedPermissionShowsItsToast() {
        FileAddActivity activity = Robolectric.buildActivity(FileAddActivity.class).setup().get();
        // A denied READ_MEDIA_AUDIO result with request code 3 is expected to show the permission
        // message as a toast.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.message_permission_read_media_audio),
                ShadowToast.getTextOfLatestToast());
    }
}
