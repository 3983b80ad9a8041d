/*
 * List adapter for a small file browser that shows only folders and audio files. Each row is a map
 * with the keys isFile, fileName, filePath and fileSelected, which getView and the accessors read
 * with casts, so every row must carry all four. loadRoot fills the list with storage roots and
 * records each root's parent in parentOfRootList. loadFiles lists one directory, but when asked
 * for one of those recorded parents it falls back to the root list, which is how going up from a
 * root returns to the roots. Selection lives in the rows themselves and is reset whenever either
 * method rebuilds the list.
 */
package com.welnorio.looptheloop.file;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.os.EnvironmentCompat;

import com.welnorio.looptheloop.R;

import java.io.File;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private static String LOGTAG = "FileListAdapter";

    private Context context;
    private ArrayList<String> parentOfRootList = new ArrayList<String>();
    private ArrayList<HashMap<String, Object>> fileList = new ArrayList<HashMap<String, Object>>();

    /**
     * The root list is loaded at once, so a new adapter always starts at the storage roots.
     */
    public FileListAdapter(Context context) {
        this.context = context;
        loadRoot();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Reuses a recycled row view when the list offers one and inflates the item layout only
        // otherwise.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.activity_item_file, null);
        }

        ImageView imageFile = view.findViewById(R.id.imageFile);
        if ((Boolean) fileList.get(position).get("isFile")) {
            imageFile.setImageResource(R.drawable.file);
        } else {
            imageFile.setImageResource(R.drawable.folder);
        }

        TextView fileName = view.findViewById(R.id.fileName);
        fileName.setText(fileList.get(position).get("fileName").toString());
        // Selected rows are drawn in a blue highlight and others in semi-transparent black. The
        // colour is the only difference getView makes for selection.
        if ((Boolean) fileList.get(position).get("fileSelected")) {
            fileName.setTextColor(Color.rgb(85, 170, 255));
        } else {
            fileName.setTextColor(Color.argb(138, 0, 0, 0));
        }

        return view;
    }

    public void loadRoot() {
        // Both lists are cleared together, so parentOfRootList holds only the parents of the roots
        // now shown.
        parentOfRootList.clear();
        fileList.clear();

        // The primary external storage is listed only while mounted. Its parent, for example
        // /storage/emulated for /storage/emulated/0, is recorded so that going up from it leads
        // back to the roots.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File rootPath = Environment.getExternalStorageDirectory();

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("isFile", false);
            item.put("fileName", context.getString(R.string.storage_external));
            item.put("filePath", rootPath.getPath());
            item.put("fileSelected", false);

            parentOfRootList.add(rootPath.getParent());
            fileList.add(item);
        }

        final String TAG_EXTERNAL_STORAGE = context.getString(R.string.storage_secondary);

        // A colon-separated SECONDARY_STORAGE variable takes precedence. Only when it is unset or
        // empty are secondary roots found by probing.
        String externalPaths = System.getenv("SECONDARY_STORAGE");
        if ((externalPaths == null) || ("".equals(externalPaths))) {
            String[] externalStorageDirectories = getExternalStorageDirectories();

            for (int i = 0; i < externalStorageDirectories.length; i++) {
                Log.d(LOGTAG, externalStorageDirectories[i]);
                File externalPath = new File(externalStorageDirectories[i]);

                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("isFile", false);
                // Labels are numbered from 1 in the order the probe returns the paths.
                item.put("fileName", TAG_EXTERNAL_STORAGE + " " + (i + 1));
                item.put("filePath", externalPath.getPath());
                item.put("fileSelected", false);

                parentOfRootList.add(externalPath.getParent());
                fileList.add(item);
            }
        } else {
            // Entries that are not existing directories are skipped, but numbering still follows
            // each entry's position. So with paths a:b:c and b missing, the labels end in 1 and 3.
            String[] paths = externalPaths.split(":");
            for (int i = 0; i < paths.length; i++) {
                File externalPath = new File(paths[i]);

                if ((externalPath.exists()) && (externalPath.isDirectory())) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("isFile", false);
                    item.put("fileName", TAG_EXTERNAL_STORAGE + " " + (i + 1));
                    item.put("filePath", externalPath.getPath());
                    item.put("fileSelected", false);

                    parentOfRootList.add(externalPath.getParent());
                    fileList.add(item);
                }
            }
        }
    }

    public void loadFiles(String filePath) {
        // Asking for a root's parent, as the .. row of a root does, reloads the root list instead
        // of listing that directory.
        if (parentOfRootList.contains(filePath)) {
            loadRoot();
            return;
        }

        fileList.clear();

        File currentPath = new File(filePath);
        // A path that is not a directory leaves the list empty, without even a .. row.
        if (currentPath.isDirectory()) {
            ArrayList<HashMap<String, Object>> filesList = new ArrayList<HashMap<String, Object>>();
            ArrayList<HashMap<String, Object>> directoryList = new ArrayList<HashMap<String, Object>>();

            // listFiles returns null when the directory cannot be read, and that case is treated
            // like an empty directory.
            File[] files = currentPath.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];

                    // Names starting with a dot are hidden.
                    if (file.getName().startsWith(".")) {
                        continue;
                    }

                    HashMap<String, Object> item = new HashMap<String, Object>();

                    if (file.isDirectory()) {
                        item.put("isFile", false);
                    } else {
                        item.put("isFile", true);
                    }

                    item.put("fileName", file.getName());
                    item.put("filePath", file.getPath());
                    item.put("fileSelected", false);

                    // Directories are always kept. Plain files are kept only when their name ends
                    // in a known audio extension, so other files never appear.
                    if (file.isDirectory()) {
                        directoryList.add(item);
                    } else if (isAudioFile(file.getName())) {
                        filesList.add(item);
                    }
                }
            }

            // Sorts by display name with the default locale's Collator, which gives a locale-aware
            // order rather than raw character order.
            Comparator<HashMap<String, Object>> compareFileName = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                    Collator collator = Collator.getInstance();
                    return collator.compare(o1.get("fileName"), o2.get("fileName"));
                }
            };

            Collections.sort(filesList, compareFileName);
            Collections.sort(directoryList, compareFileName);

            // Directories come first, then audio files, and each group is sorted on its own.
            fileList.addAll(directoryList);
            fileList.addAll(filesList);

            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("isFile", false);
            item.put("fileName", "..");
            item.put("filePath", currentPath.getParent());
            item.put("fileSelected", false);

            // The .. row is inserted at the front after sorting so it stays first. It points at
            // the parent of the current directory.
            fileList.add(0, item);
        }
    }

    public boolean getSelected(int index) {
        return (Boolean)fileList.get(index).get("fileSelected");
    }

    public void setSelected(int index, boolean selected) {
        fileList.get(index).put("fileSelected", selected);
    }

    /**
     * Returns the new state: a row that was false becomes true, and true is returned.
     */
    public boolean toggleSelected(int index) {
        boolean selected = (Boolean)fileList.get(index).get("fileSelected");
        fileList.get(index).put("fileSelected", !selected);
        return !selected;
    }

    public String getFileName(int index) {
        return fileList.get(index).get("fileName").toString();
    }

    public String getFilePath(int index) {
        return fileList.get(index).get("filePath").toString();
    }

    public boolean isFile(int index) {
        return (Boolean) fileList.get(index).get("isFile");
    }

    private boolean isAudioFile(String fileNameWithExt) {
        String[] supportedFileExts = {".3gp", ".aac", ".flac", ".imy", ".m4a",
                ".mid", ".mkv", ".mp3", ".mp4",
                ".mxmf", ".ogg", ".ota", ".rtttl",
                ".rtx", ".wav", ".xmf"};

        boolean result = false;
        for (int i = 0; i < supportedFileExts.length; i++) {
            // The match is a case-insensitive suffix test, so SONG.MP3 counts. The loop stops at
            // the first hit.
            if (fileNameWithExt.toLowerCase().endsWith(supportedFileExts[i])) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Probes for removable storage roots in three stages: the app's external files directories,
     * then a mount listing if the first stage found nothing, then a name filter that depends on
     * the Android version. The result may be empty.
     */
    private String[] getExternalStorageDirectories() {
        List<String> results = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            File[] externalDirs = context.getExternalFilesDirs(null);

            for (File file : externalDirs) {
                // An entry is null while its storage is unavailable.
                if (file == null) {
                    continue;
                }
                // Keeps the part before the first /Android, which turns
                // /storage/1a2b-3c4d/Android/data/<package>/files into /storage/1a2b-3c4d.
                String path = file.getPath().split("/Android")[0];

                boolean addPath = false;

                // From Lollipop a volume must be removable. Before that it only has to be mounted.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    addPath = Environment.isExternalStorageRemovable(file);
                } else {
                    addPath = Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file));
                }

                if (addPath) {
                    results.add(path);
                }
            }
        }

        // Falls back to the shell only if no volume was found, reading the mount lines that
        // mention /dev/block/vold.
        if (results.isEmpty()) {
            String output = "";
            try {
                final Process process = new ProcessBuilder()
                        .command("sh", "-c", "mount | grep /dev/block/vold")
                        .redirectErrorStream(true)
                        .start();
                process.waitFor();
                final InputStream is = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, length);
                }
                is.close();
            } catch (final Exception e) {
                // A failure to run or read the command leaves output empty, so this stage adds
                // nothing.
                e.printStackTrace();
            }
            if (!output.trim().isEmpty()) {
                String devicePoints[] = output.split("\n");
                for (String voldPoint : devicePoints) {
                    // Takes the third space-separated field of each matching mount line as the
                    // path.
                    results.add(voldPoint.split(" ")[2]);
                }
            }
        }

        // From Marshmallow a path is kept only if it ends in four hex digits, a dash and four
        // more, as in /storage/1a2b-3c4d after lower-casing. Earlier versions keep only paths that
        // contain ext or sdcard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).toLowerCase().matches(".*[0-9a-f]{4}[-][0-9a-f]{4}")) {
                    Log.d(LOGTAG, results.get(i) + " might not be extSDcard");
                    // Decrementing i after the removal makes the loop revisit the same index,
                    // which now holds the next element, so no entry is skipped.
                    results.remove(i--);
                }
            }
        } else {
            for (int i = 0; i < results.size(); i++) {
                if (!results.get(i).toLowerCase().contains("ext") && !results.get(i).toLowerCase().contains("sdcard")) {
                    Log.d(LOGTAG, results.get(i) + " might not be extSDcard");
                    results.remove(i--);
                }
            }
        }

        String[] storageDirectories = new String[results.size()];
        for (int i = 0; i < results.size(); ++i) storageDirectories[i] = results.get(i);

        return storageDirectories;
    }
}
