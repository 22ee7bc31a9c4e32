package unnamed;

/** A mosaic picture: its grid of cells, the margin between them and its size in pixels. */
public final class MosaicInfo {
    public final int rowCount;
    public final int colCount;
    public final int margin;
    public final int width;
    public final int height;
    /** Drawn from the building icons instead of a picture file. */
    public final boolean useIcon;
    /** The number of cells. */
    public final int length;

    public MosaicInfo(int rowCount, int colCount, int margin, int width, int height, boolean useIcon) {
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.margin = margin;
        this.width = width;
        this.height = height;
        this.useIcon = useIcon;
        this.length = rowCount * colCount;
    }
}
