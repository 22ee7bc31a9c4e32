package com.mimeno.jcross;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mimeno.util.Spanut;
import com.mimeno.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Modal picker over the file system. The pseudo-path "/storage" is not read from disk: it lists
 * the detected storage roots. Call configure() and the listeners before show(); refresh() relies
 * on views that only show() creates.
 */
public class DirectoryPicker {

    public interface FileSelectListener {
        void onFileSelected(File newFile);
    }

    private final Activity activity;
    private String[] storageRoots;

    private FileListAdapter adapter;
    private boolean directoriesOnly;
    private String extensionFilter;
    private String title = "Select Directory";
    View.OnClickListener itemClickListener;

    private String currentPath;
    private String[] entries;

    private View  contentView;
    private TextView  pathView, hintView;
    private boolean showDefaultButton = true;
    private ListView listView;
    private MessageDialog dialog;
    private View okButton;
    private PickerListener pickerListener;
    private FileSelectListener fileSelectListener;

    public DirectoryPicker(Activity activity, File initialDir) {
        // Each row's clickable view carries its position as a tag. The range check drops clicks on
        // rows from a list that a refresh has since replaced.
        this.itemClickListener =  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Object tag = v.getTag();
                if (tag == null || !(tag instanceof Integer))
                    return;
                final int entryIndex = (Integer)tag;
                if (entryIndex < 0 || entryIndex >= entries.length)
                    return;

                final String entry = entries[entryIndex];
                final File f;
                // At the roots list, each entry is already an absolute root path, so it is not
                // joined to currentPath.
                if (Util.equalsOrBothEmpty(currentPath, "/storage")) {
                    f = new File(entry);
                } else if (Util.equalsOrBothEmpty(entry, "\u21E7..")) {
                    final boolean isStorageRoot = isStorageRoot(currentPath);
                    if (isStorageRoot) {
                        // going up from root to paths list
                        currentPath = "/storage";
                        refresh(true);
                        return;
                    } else {
                        f = new File(currentPath).getParentFile();
                    }
                } else { // simple entry
                    f = new File(currentPath, entry);
                }

                // A directory navigates inside the same dialog. Anything else counts as a pick,
                // which closes the dialog before the listener is told.
                if (f.isDirectory()) { // changing path in the adapter
                    currentPath = f.getAbsolutePath();
                    refresh(true);
                } else { // file picked
                    dialog.dismiss();
                    if (fileSelectListener != null)
                        fileSelectListener.onFileSelected(f);
                }
            }
        };

        this.activity = activity;
        // Volumes that are not mounted come back as null elements, so only non-null ones are
        // counted.
        File[] storage = ContextCompat.getExternalFilesDirs(activity, null);
        int storageCount = 0;
        if (storage != null) {
            for (int i = 0; i < storage.length; i++) {
                if (storage[i] != null)
                    ++storageCount;
            }
        }

        // No usable volume was found, so fall back to the app's primary external files dir. If
        // that fails too, the roots list stays empty.
        if (storageCount == 0) {
            // all external dirs are null, fall back to the single external files dir
            File oldWay = null;
            try {
                oldWay = UApp.instance.getExternalFilesDir(null);
            } catch (Exception e) {}

            if (oldWay != null) {
                storage = new File[] { oldWay };
                ++storageCount;
            }
        }

        // Sized to the non-null count and filled in the order the volumes were returned.
        storageRoots = new String[storageCount];
        if (storageCount > 0) {
            // Strips the app-specific suffix so the root is the volume itself. For example,
            // "/storage/X/Android/data/<package>/files" becomes "/storage/X". A path without the
            // suffix is kept as is.
            final String androidDataResidue = "/Android/data/" + activity.getPackageName()
                    + "/files";
            int counter = 0;
            for (int i = 0; i < storage.length; i++) {
                final File file = storage[i];
                if (file != null) {
                    String root = file.getAbsolutePath();
                    if (root.endsWith(androidDataResidue))
                        root = root.substring(0, root.length() - androidDataResidue.length());
                    storageRoots[counter++] = root;
                }
            }
        }

        // A missing or nonexistent start dir opens on the roots list.
        currentPath = initialDir != null && initialDir.exists() ? initialDir.getAbsolutePath()
                : "/storage";

        adapter = new FileListAdapter();
    }

    /**
     * Compares currentPath, not the argument, with each root.
     */
    private boolean isStorageRoot(String path) {
        for (int i = 0; i < storageRoots.length; i++) {
            if (Util.equalsOrBothEmpty(currentPath, storageRoots[i]))
                return true;
        }
        return false;
    }

    /**
     * Rebuilds entries for currentPath. The roots list is the storageRoots array itself, not a
     * copy. A directory that does not exist yields an empty list, and an unreadable one (list()
     * returns null) yields only the up entry.
     */
    private void loadEntries() {
        final ArrayList<String> entries = new ArrayList<String>();
        File dir = new File(currentPath);

        if (Util.equalsOrBothEmpty(currentPath, "/storage")) {
            this.entries = storageRoots;
            return;
        }
        if (dir.exists()) {
            final File parent = dir.getParentFile();
            if (parent != null) {
                // There is no up entry at the file-system root, where getParentFile() is null.
                entries.add("\u21E7..");
            }
            String[] files = dir.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(dir, filename);
                    // With directoriesOnly set, only directories are listed. Otherwise directories
                    // are always kept so the user can still navigate, and files must match
                    // extensionFilter. Only the file name is lowercased, so the filter must be
                    // given in lower case.
                    if (directoriesOnly) {
                        return file.isDirectory();
                    } else if (extensionFilter == null) {
                        return true;
                    } else if (filename.toLowerCase(Locale.US).endsWith(extensionFilter)) {
                        return true;
                    } else if (file.isDirectory()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            if (files != null && files.length != 0) {
                // Natural String order, so it is case-sensitive: "Z" sorts before "a".
                Arrays.sort(files);
                for (String f: files) {
                    entries.add(f);
                }
            }
        }
        this.entries = entries.toArray(new String[]{});
    }

    private void updateHint() {
        String hint = null;
        if (pickerListener != null)
            hint = pickerListener.getLabel(new File(currentPath));

        if (Util.isEmptyString(hint)) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setText(hint);
            hintView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Labels are updated before the reload and notify, so the whole dialog shows the new path.
     * Every view used here is created by show(), so this must not run before it.
     */
    private void refresh(boolean scrollToTop) {
        updatePathLabel();
        updateHint();
        loadEntries();
        adapter.notifyDataSetChanged();
        if (scrollToTop)
            listView.setSelectionAfterHeaderView();
    }

    private void updatePathLabel() {
        // A null path is shown as "/".
        pathView.setText(currentPath == null ? "/" : currentPath);
    }

    /**
     * The OK button exists only for directory pickers, and only after show(). Before that, this
     * call does nothing.
     */
    public void setOkEnabled(boolean enabled) {
        if (okButton != null)
            okButton.setEnabled(enabled);
    }

    public void setPickerListener(PickerListener pickerListener) {
        this.pickerListener = pickerListener;
    }

    /**
     * Takes effect only on a later show(). A null title keeps the default, and the title becomes
     * the OK button's text.
     */
    public void configure(boolean directoriesOnly, String title) {
        this.directoriesOnly = directoriesOnly;
        if (title != null)
            this.title = title;
    }

    /**
     * Builds a new dialog and new views on every call. Entries must be loaded before the adapter
     * is attached, because getCount() reads entries.length.
     */
    public void show() {
        // always load entries before showing
        loadEntries();

        dialog = new MessageDialog(activity);

        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = vi.inflate(LayoutIds.dirPickerDialog, null);

        final Resources res = activity.getResources();
        dialog.setMinHeight((int)res.getDimension(DimenIds.dialogMinHeight));

        listView = ((ListView)contentView.findViewById(ViewIds.dirList));
        listView.setAdapter(adapter);
        pathView = (TextView)contentView.findViewById(ViewIds.dirPath);
        hintView = (TextView)contentView.findViewById(ViewIds.dirHint);
        if (showDefaultButton)
            dialog.addButtonRes(StringIds2.cancel, null);
        if (directoriesOnly) {
            // Reports the directory currently shown. This listener does not dismiss the dialog.
            okButton = dialog.addButton(title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickerListener != null)
                        pickerListener.onPicked(new File(currentPath));
                }
            });
        }
        // The spacer is shown only when the dialog has no buttons at all.
        if (!showDefaultButton && !directoriesOnly)
            contentView.findViewById(ViewIds.dirBottomSpace).setVisibility(View.VISIBLE);

        updatePathLabel();
        updateHint();
        dialog.addContentView(contentView, 1, false);
        dialog.show(true);
    }

    /**
     * Rows come straight from entries. getItem() is not used, and the item id is the position.
     */
    private class FileListAdapter extends BaseAdapter {

        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Sound effects are set only when a row is first inflated. Recycled rows keep their
            // setting.
            if (v == null) {
                v = vi.inflate(LayoutIds.dirPickerItem, null);
                BaseAdActivity.setSoundEffectsRecursive(v, UApp.instance.initialized);
            }
            final TextView tv = ((TextView)v.findViewById(ViewIds.dirItemText));
            final View fak = v.findViewById(ViewIds.dirItemClick);

            String entry = entries[position];

            // A root shows as "storage " plus its last path segment, with an icon in front. The
            // icon is 24dp and the gap is 8dp, so at density 2.0 that is 48px and 16px. The bitmap
            // is decoded again on every bind.
            if (Util.equalsOrBothEmpty(currentPath, "/storage")) {
                int last = entry.lastIndexOf('/');
                if (last != -1)
                    entry = entry.substring(last+1);
                entry = "storage " + entry;

                final Bitmap inBmp = BitmapFactory.decodeResource(activity.getResources(), DrawableIds.storageIcon);
                final float display = activity.getResources().getDisplayMetrics().density;
                final int wh = (int)(24*display);
                final Spanut.BitmapBulletSpan bulletSpan = new Spanut.BitmapBulletSpan(inBmp,
                        (int)(8*display), wh, wh, 0, 0);
                SpannableString ss = new SpannableString(entry);
                ss.setSpan(bulletSpan, 0, entry.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(ss);
            } else {
                tv.setText(entry);
            }

            // The listener reads this tag to find the entry, so the tag must stay a plain Integer
            // position.
            fak.setTag(position);
            fak.setOnClickListener(itemClickListener);
            return v;
        }
    }

    public interface PickerListener {
        void onPicked(File selected);
        String getLabel(File selected);
    }
}
