package com.mimeno.jcross;

/**
 * Static, non-final int fields and arrays, so all of them can be reassigned at run time. Each
 * array is in ascending numeric order, and that order should be kept when values change. The plain
 * int fields are small values from 0 to 17. Several groups restart at 0 and repeat the same
 * numbers, so equal values in different groups are expected.
 */
public abstract class StyleableIds {
    public static int attrV = 1;
    public static int attrW = 2;
    public static int attrX = 15;

    public static int[] attrArrayY = {16842766, 16842927, 16843033, 2130968687, 2130968759, 2130968760, 2130968834, 2130968849, 2130968853};

    public static int attrE = 0;
    public static int attrF = 1;
    public static int attrG = 2;
    public static int attrH = 3;
    public static int attrI = 4;
    public static int attrK = 0;
    public static int attrL = 1;
    public static int attrM = 2;
    public static int attrN = 3;
    public static int attrO = 4;
    public static int attrP = 5;
    public static int attrQ = 6;
    public static int attrR = 7;
    public static int attrS = 8;
    public static int attrT = 9;
    /**
     * Holds 33 values. The other arrays hold between 1 and 18.
     */
    public static int[] attrArrayU = { 16842927, 16842961, 16842964, 16843072, 2130968643, 2130968662, 2130968663, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968786, 2130968787, 2130968788, 2130968789, 2130968796, 2130968799, 2130968800, 2130968813, 2130968858, 2130968859, 2130968860, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897 };

    public static int attrA = 15;
    public static int attrB = 16;
    public static int attrC = 17;
    public static int[] attrArrayA = {2130968678, 2130968689, 2130968738};

    public static int attrZ = 0;
    public static int attrLowerA0 = 2;
    public static int attrLowerB0 = 3;
    public static int attrLowerC0 = 4;
    public static int attrLowerD0 = 5;
    public static int attrLowerE0 = 6;
    public static int attrLowerF0 = 7;
    public static int attrLowerG0 = 8;

    public static int[] attrArrayE = {2130968854, 2130968855};

    public static int attrLowerB = 0;
    public static int attrLowerC = 1;
    public static int attrLowerD = 2;

    public static int attrLowerF = 0;
    public static int attrLowerG = 1;

    public static int[] attrArrayJ = {2130968852};
    public static int[] attrArrayK = { 2130968652, 2130968659, 2130968664, 2130968699, 2130968700, 2130968701, 2130968702, 2130968714, 2130968723, 2130968724, 2130968725, 2130968794, 2130968826, 2130968827, 2130968828, 2130968843, 2130968844, 2130968908 };
    public static int[] attrArrayD = {2130968790, 2130968791, 2130968792, 2130968793, 2130968825};
    public static int[] attrArrayJBig = {2130968739, 2130968740, 2130968754, 2130968755, 2130968756, 2130968761, 2130968762, 2130968763, 2130968764, 2130968798};
    public static int[] attrArrayH = {16843072, 2130968651};
    public static int attrLowerI = 1;

    public static int attrLowerL = 0;
    public static int attrLowerM = 1;
    public static int attrLowerN = 2;
    public static int attrLowerO = 3;
    public static int attrLowerP = 4;
    public static int attrLowerQ = 5;
    public static int attrLowerR = 6;
    public static int attrLowerS = 7;
    public static int attrLowerT = 8;
    public static int attrLowerU = 9;
    public static int attrLowerV = 10;
    public static int attrLowerW = 11;
    public static int attrLowerX = 12;
    public static int attrLowerY = 13;
    public static int attrLowerZ = 14;

    /** Attribute arrays of the views in com.mimeno.views, in the index order they read. */
    public static final class styleables {
        public static final int[] SimpleRatingBar = R.styleable.SimpleRatingBar;
        public static final int[] ToolbarItem = R.styleable.ViewsToolbarItem;
    }
}
