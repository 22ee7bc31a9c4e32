package unnamed;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.MA;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A folder browser over the device storage (for devices without the system folder picker): it
 * lists the sub-folders of currentPath; tapping one enters it, ".." goes up, and OK runs onSelect
 * on the folder shown.
 */
public final class FileBrowserState implements View.OnClickListener {
    public final MA activity;
    public final Context context;
    public String rootPath;
    public String currentPath;
    public String[] entries = new String[0];
    public boolean showOkButton;
    public String okText = "OK";
    /** Runs when OK is pressed. */
    public Runnable onSelect;
    public final View.OnClickListener itemClickListener = this;
    public ItemAdapter listAdapter;
    public CustomDialog dialog;
    public View view;
    public ListView listView;
    public TextView pathView;
    public TextView hintView;
    public View okButton;

    public FileBrowserState(MA activity) {
        this.activity = activity;
        this.context = activity;
    }

    /** Starts at the external storage. */
    public void prepare() {
        rootPath = Environment.getExternalStorageDirectory().getPath();
        currentPath = rootPath;
        listAdapter = new ItemAdapter(this);
    }

    /** Lists the folders of currentPath, ".." first when it has a parent. */
    public void refresh() {
        ArrayList<String> names = new ArrayList<>();
        File dir = new File(currentPath);
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        File[] files = dir.listFiles();
        if (files != null) {
            ArrayList<String> folders = new ArrayList<>();
            for (File f : files) {
                if (f.isDirectory()) {
                    folders.add(f.getName());
                }
            }
            String[] sorted = folders.toArray(new String[0]);
            Arrays.sort(sorted, String.CASE_INSENSITIVE_ORDER);
            names.addAll(Arrays.asList(sorted));
        }
        entries = names.toArray(new String[0]);
        if (pathView != null) {
            pathView.setText(currentPath);
        }
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    /** A row tap; the row's tag is its position. */
    @Override
    public void onClick(View v) {
        String name = entries[(Integer) v.getTag()];
        File dir = new File(currentPath);
        File next = "..".equals(name) ? dir.getParentFile() : new File(dir, name);
        if (next != null) {
            currentPath = next.getPath();
            refresh();
        }
    }
}
