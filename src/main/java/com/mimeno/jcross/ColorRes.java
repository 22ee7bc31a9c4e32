/*
 * Exposes the app's colour resource ids as constants of one abstract holder, so callers name a
 * colour through ColorRes instead of R.color; each value is copied from R.color when the class is
 * initialised.
 */
package com.mimeno.jcross;

/**
 * Colour resource ids read through this holder.
 */
public abstract class ColorRes {
    /**
     * Each constant carries the name of its R.color entry, so adding a colour means adding the
     * resource first, because the build fails when the R.color field it copies does not exist.
     */
    public static final int buffed = R.color.buffed;
    public static final int door_text = R.color.door_text;
    public static final int enough = R.color.enough;
    public static final int gold = R.color.gold;
    public static final int guildRed = R.color.guildRed;
    public static final int guildText = R.color.guildText;
    public static final int header = R.color.header;
    public static final int highlight = R.color.highlight;
    public static final int hint_text = R.color.hint_text;
    public static final int k = R.color.k;
    public static final int lacking = R.color.lacking;
    public static final int normal = R.color.normal;
    public static final int not_enough = R.color.not_enough;
    public static final int stageSelected = R.color.stageSelected;
    public static final int textGreen = R.color.textGreen;
    public static final int textNormal = R.color.textNormal;
    public static final int textRed = R.color.textRed;
    public static final int warningText = R.color.warningText;
}
