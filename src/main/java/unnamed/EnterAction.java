package unnamed;

/**
 * A place of the guild that a page shows, entered from a building: the building type and the
 * level it needs, the icon and name of the enter button and the page's header, and a line
 * telling what the place does.
 */
public final class EnterAction {
    public final int id;
    public final int buildingType;
    public final int minLevel;
    public final int iconRes;
    public final int textRes;
    public final int descRes;

    public EnterAction(int id, int buildingType, int minLevel, int iconRes, int textRes, int descRes) {
        this.id = id;
        this.buildingType = buildingType;
        this.minLevel = minLevel;
        this.iconRes = iconRes;
        this.textRes = textRes;
        this.descRes = descRes;
    }
}
