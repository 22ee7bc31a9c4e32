package unnamed;

import android.content.Context;

public class ItemDescriptor extends BuildingRecipe {
    public final int themeColor;
    public final int titleRes;
    public final int textRes;
    public int level = 1;
    public int[] ids;
    public int[] extraIds;

    public int flags;
    public int maxCount;
    public int rowIndex;
    public int colIndex;
    public int spanCount;
    public int requiredA;
    public int requiredB;
    public int requiredC;
    public int iconRes;
    public int minValue;
    public int number;
    public int scoreA;
    public int scoreB;
    public int scoreC;
    public int scoreD;
    public int scoreE;
    public int idCount;
    public boolean hidden;
    public boolean checked;
    public boolean needsSelection;
    public int positionX;
    public int positionY;
    /** An item the upgrade names (its icon and name head the description unless hideItemName), the upgrade's price
     * (0: the description is detailed) and the group badge shown on the upgrades list. */
    public int itemId;
    public boolean hideItemName;
    public int price;
    public int badgeCount;
    /** Grouped (bonus) upgrades are listed apart from the techs in the levels info, under groupTitle. */
    public boolean grouped;
    public int groupTitle;

    public ItemDescriptor(int themeColor, boolean isText, int textOrTitleRes, int titleRes,
            int descRes, ResourceAmount... links) {
        super(0, titleRes, descRes, links);
        this.themeColor = themeColor;
        this.titleRes = isText ? 0 : textOrTitleRes;
        this.textRes = !isText ? 0 : textOrTitleRes;
    }

    public final String getText(Context c) {
        String text;
        if (textRes != 0) {
            text = BoardState.activeItemsById.get(textRes).buildShortName(c);
        } else {
            text = c.getString(titleRes);
        }

        if (iconRes != 0) {
            text = text + " " + BoardState.levelLabel(c, iconRes);
        } else if (number != 0) {
            text = text + " " + number;
        }

        return text;
    }

    public final boolean isBlocked() {
        if ((requiredA == 0 || BoardState.instance
                .getUnitById(requiredA).isActive())
                && (requiredB == 0 || BoardState.instance
                .getUnitById(requiredB).isAvailable())
                && (requiredC == 0 || BoardState.instance
                .isLevelUnlocked(requiredC))
                && (!needsSelection || !BoardState.instance
                .annotationList.isEmpty()))
            return false;
        return true;
    }

    public final void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
    }

    public final void setIds(int... ids) {
        this.linkedIds = ids;
    }

    /** Not listed in the levels info: the upgrades that need something not yet there. */
    public final boolean isHidden() {
        return isBlocked();
    }
}
