package unnamed;

import android.content.Context;

import java.util.ArrayList;

/** A bundled category read from maps/cat.json; its maps are PNGs under maps/<fileName>/. */
public final class CategoryEntry extends CategoryFolder {
    /** Folder of the maps inside the asset archive. */
    public String fileName;
    public String author;
    public boolean authorHidden;
    /** The "sz" text of the category. */
    public String sizeText;
    /** Every map takes the category's child size when it has none of its own. */
    public boolean hasChildSizes;
    public boolean tutorial;
    /** ExtraCategory links named by "extra", "extra2", ... */
    public ArrayList extras;

    @Override
    public String getName() {
        return key;
    }

    @Override
    public String getLabel(Context ctx) {
        return title;
    }

    @Override
    public SyncItem createSnapshot() {
        return new SyncItemNames();
    }

    @Override
    public BaseGame createCell() {
        MapEntry2 cell = new MapEntry2();
        cell.category = this;
        return cell;
    }
}
