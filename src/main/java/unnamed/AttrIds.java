package unnamed;

public abstract class AttrIds {
    public static final int[] ATTRS_GROUP_A = {2130968675, 2130968686, 2130968735};
    public static final int[] ATTRS_GROUP_B = {2130968851, 2130968852};
    public static final int[] ATTRS_GROUP_C = {16843072, 2130968648};
    public static final int[] ATTRS_GROUP_D = new int[0];
    public static final int[] ATTRS_GROUP_E = {2130968787, 2130968788, 2130968789, 2130968790, 2130968822};
    public static final int[] ATTRS_GROUP_F = new int[0];
    public static final int[] ATTRS_GROUP_G = new int[0];
    public static final int[] ATTRS_GROUP_H = new int[0];
}
