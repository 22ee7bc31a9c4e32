package unnamed;

import com.mimeno.jcross.UApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * A user list of downloaded puzzles (favourites, deferred, trash) kept as ids in a private file.
 * Ids the user took out are remembered in orderList, so a cloud sync does not bring them back.
 */
public final class IdListStore {
    public final String fileName;
    public final ArrayList<Integer> entries = new ArrayList<>();
    public final HashSet<Integer> entrySet = new HashSet<>();
    public final ArrayList<Integer> orderList = new ArrayList<>();

    public IdListStore(String fileName) {
        this.fileName = fileName;
    }

    public int count() {
        return entries.size();
    }

    public boolean contains(BaseGame game) {
        return game instanceof LibraryPuzzle && entrySet.contains(((LibraryPuzzle) game).id);
    }

    /** Adds the game at the front, unless it is there already, and saves; its id leaves the ids taken out. */
    public void add(BaseGame game) {
        if (!(game instanceof LibraryPuzzle)) {
            return;
        }
        Integer id = ((LibraryPuzzle) game).id;
        if (entrySet.add(id)) {
            entries.add(0, id);
            orderList.remove(id);
            save();
        }
    }

    /** Takes the game out of the list, as the puzzle menu's buttons of a listed puzzle do (see remove). */
    public void addEntry(BaseGame game, boolean save, boolean remember) {
        remove(game, save, remember);
    }

    /** With remember, the id goes into orderList. */
    public void remove(BaseGame game, boolean save, boolean remember) {
        if (!(game instanceof LibraryPuzzle)) {
            return;
        }
        Integer id = ((LibraryPuzzle) game).id;
        if (entrySet.remove(id)) {
            entries.remove(id);
            if (remember && !orderList.contains(id)) {
                orderList.add(id);
                if (orderList.size() > 1000) {
                    orderList.remove(0);
                }
            }
            if (save) {
                save();
            }
        }
    }

    /** Clears the list and reads it again from its file. */
    public void reset() {
        entries.clear();
        entrySet.clear();
        orderList.clear();
        File file = UApp.instance.getFileStreamPath(fileName);
        if (!file.exists()) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                in.readInt();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Integer id = in.readInt();
                    if (entrySet.add(id)) {
                        entries.add(id);
                    }
                }
                n = in.readInt();
                for (int i = 0; i < n; i++) {
                    orderList.add(in.readInt());
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            UApp.logException(e, false);
        }
    }

    /** Layout: an int 0, the count and the ids, then the count and the ids taken out. */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(0);
            out.writeInt(entries.size());
            for (Integer id : entries) {
                out.writeInt(id);
            }
            out.writeInt(orderList.size());
            for (Integer id : orderList) {
                out.writeInt(id);
            }
            out.close();
            OutputStream file = UApp.instance.openFileOutput(fileName, 0);
            try {
                file.write(bytes.toByteArray());
            } finally {
                file.close();
            }
        } catch (Exception e) {
            UApp.logException(e, false);
        }
    }
}
