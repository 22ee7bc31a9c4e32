/*
 * Wraps an activity and a Storage Access Framework Uri. listChildren queries the content resolver
 * for the child document ids and wraps each one as a new entry under the same tree, so each child
 * can be listed in turn.
 */
package unnamed;

import com.mimeno.jcross.MA;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/** A document of a folder tree the user picked (ACTION_OPEN_DOCUMENT_TREE). */
public final class DocumentEntry {
    public final MA activity;
    public final Uri uri;

    public DocumentEntry(MA activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    /** The documents directly inside this one. */
    public DocumentEntry[] listChildren() {
        // A document Uri, such as a child built below, yields its own id. A bare tree Uri yields
        // the id of the tree's root.
        String parentId = DocumentsContract.isDocumentUri(activity, uri)
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parentId);
        ArrayList<DocumentEntry> list = new ArrayList<>();
        Cursor cursor = activity.getContentResolver().query(children,
                new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
        // The query can return null, and then the result is an empty array.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(new DocumentEntry(activity, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
                }
            } finally {
                // The cursor is closed even when building a child throws.
                cursor.close();
            }
        }
        return list.toArray(new DocumentEntry[0]);
    }
}
