package unnamed;

/**
 * A founding: a source that fills with an item over time (itemsPerHour, up to stock) once its
 * building stands at level; the office lists it and its goods are collected there.
 */
public final class FoundingInfo {
    public final int titleRes;
    public final int itemId;
    public final int buildingType;
    public final int level;
    public final int itemsPerHour;
    public final int stock;

    public FoundingInfo(int titleRes, int itemId, int buildingType, int level, int itemsPerHour, int stock) {
        this.titleRes = titleRes;
        this.itemId = itemId;
        this.buildingType = buildingType;
        this.level = level;
        this.itemsPerHour = itemsPerHour;
        this.stock = stock;
    }
}
