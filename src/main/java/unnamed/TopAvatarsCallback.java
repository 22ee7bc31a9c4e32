package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/** The avatars of the listed authors (the web API's users page): one int (a puzzle id, 0 none) per name, in order. */
public class TopAvatarsCallback extends ResultCallback2 {
    public final ArrayList list;
    public final AuthorAdapter adapter;

    public TopAvatarsCallback(ArrayList list, AuthorAdapter adapter) {
        this.list = list;
        this.adapter = adapter;
    }

    @Override
    public void onResponse(NetTask task, int result, byte[] data, String text) {
        if (result != NetTask.STATUS_OK || data == null) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            for (Object o : list) {
                adapter.avatars.put(((NamedCounter) o).name, in.readInt());
            }
        } catch (IOException e) {
            // a short answer leaves the remaining authors without avatars
        }
        adapter.notifyDataSetChanged();
    }
}
