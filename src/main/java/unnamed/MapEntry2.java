package unnamed;

import com.mimeno.jcross.UApp;

import java.io.IOException;
import java.io.InputStream;

/** A bundled map: one PNG pixel per cell at maps/<category>/<fileName>.png in the asset archive. */
public final class MapEntry2 extends BaseGame {
    public String fileName;
    /** Position in the bundled list, counting down from -1; tutorial maps keep 0. */
    public int orderIndex;
    public CategoryEntry category;

    @Override
    public void setTitle(String s) {
        fileName = s;
    }

    @Override
    public FolderItem2 getProfile() {
        return category;
    }

    @Override
    public String getOwnerName() {
        return category.key + "/" + fileName;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public String getBaseName() {
        return fileName;
    }

    @Override
    public int getIndex() {
        return orderIndex;
    }

    @Override
    public InputStream openStream() throws IOException {
        return UApp.openAsset("maps/" + category.fileName + "/" + fileName + ".png");
    }
}
