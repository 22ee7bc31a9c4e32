package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A puzzle of the downloaded list. Its map is fetched on demand and stored by id
 * (PuzzleLibrary.storeMap). Layout of status: bits 0..7 as the list sends them (0x01 not approved,
 * 0x02 low rated, 0x04 restricted, 0x08 featured, 0x10 hidden, 0x20 sweep mark while a full list
 * is read, 0x40 not available, 0x80 marked), bits 8..14 the solver type and bits 16..23 the rank
 * (packStatus). Bits 12..17 and 18..23 of flags hold the primary and secondary theme code, bits
 * 8..11 the number of colours.
 */
public final class LibraryPuzzle extends BaseGame {
    public int id;
    public int status;
    /** Averages from the list: quality times 100, difficulty and score times 50. */
    public short statA;
    public byte statB;
    public byte statC;
    /** Publication time in seconds; the low 4 bits are not kept. */
    public int timestamp;
    /** Language code of the local title (UApp.langCode). */
    public short rating;
    private boolean stored;

    public static int packStatus(int status, int typeBits, int rank) {
        return status & 0xff | (typeBits & 0x7f) << 8 | (rank & 0xff) << 16;
    }

    @Override
    public void setTitle(String s) {
        id = DwlCategory.idFromName(s);
    }

    @Override
    public FolderItem2 getProfile() {
        return DwlCategory.current;
    }

    @Override
    public String getOwnerName() {
        return "dwl:/" + id;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public String getBaseName() {
        return String.valueOf(id);
    }

    @Override
    public InputStream openStream() throws IOException {
        return PuzzleLibrary.openMapStream(id);
    }

    /** A downloaded puzzle can be rated. */
    @Override
    public boolean isRated() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return (status & 0x40) == 0;
    }

    /** Approved by the moderators. */
    @Override
    public boolean isEnabled() {
        return (status & 0x01) == 0;
    }

    public boolean isLowRated() {
        return (status & 0x02) != 0;
    }

    /** Restricted: shown only where the category or the user allows it. */
    @Override
    public boolean isHidden() {
        return (status & 0x04) != 0;
    }

    public boolean isFeatured() {
        return (status & 0x08) != 0;
    }

    /** Marked by the moderators. */
    @Override
    public boolean isPaused() {
        return (status & 0x80) != 0;
    }

    public boolean isTopRated() {
        return getRank() != 0;
    }

    /** The solver type the list gives. */
    @Override
    public int getCredits() {
        return status >>> 8 & 0x7f;
    }

    @Override
    public int getRank() {
        return status >>> 16 & 0xff;
    }

    /** Colour puzzles count as timed: the list keeps their colour count in the timestamp bits. */
    @Override
    public boolean isTimed() {
        return isPremultiplied();
    }

    /** Average quality, 0..5. */
    @Override
    public float getScaleX() {
        return (statA & 0xffff) / 100.0F;
    }

    /** Average difficulty, 0..5. */
    @Override
    public float getScaleY() {
        return (statB & 0xff) / 50.0F;
    }

    /** Average score, 0..5. */
    @Override
    public float getScale() {
        return (statC & 0xff) / 50.0F;
    }

    /** Theme code 0 (primary) or 1 (secondary), 0 for none. */
    @Override
    public int getHint(int level) {
        return level == 0 ? flags >>> 12 & 0x3f : level == 1 ? flags >>> 18 & 0x3f : 0;
    }

    /**
     * Whether the puzzle belongs to one of the 83 fixed categories: a size range of its colour
     * mode, a solve type, or a theme by its primary or secondary code.
     */
    @Override
    public boolean supportsLevel(int category) {
        if (category < 0 || category >= PuzzleLibrary.categories.length) {
            return false;
        }
        CategoryInfo info = PuzzleLibrary.categories[category];
        boolean color = isPremultiplied();
        if (info.colorMode != -1 && info.colorMode != (color ? 1 : 0)) {
            return false;
        }
        if (info.code != -1) {
            int first = getHint(0);
            int second = getHint(1);
            if (info.nameIndex == 49) {
                return first == 0 && second == 0;
            }
            return first == info.code || second == info.code;
        }
        if (info.type != 0) {
            return getBaseType() == info.type;
        }
        int size = Math.max(width & 0xff, height & 0xff);
        return size >= info.minSize && size <= info.maxSize;
    }

    public int topRank(int list) {
        Integer rank = (Integer) ((HashMap) DwlCategory.current.rankMaps.get(list)).get(id);
        return rank == null ? 0 : rank;
    }

    /** English title first: flag 0x800000. */
    public boolean prefersTitle() {
        return (flags & 0x800000) != 0;
    }

    public boolean hasUnknownColors() {
        return (flags & 0xf00) == 0;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** Called when the board lets the puzzle go; the puzzle caches nothing, so nothing is freed. */
    public void release() {
    }

    /** Called when the user trashes the puzzle; its stored map and progress stay. */
    public void onMovedToTrash() {
    }
}
