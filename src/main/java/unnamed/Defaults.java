package unnamed;

public abstract class Defaults {

    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        // Forces ConstantsHolder to be initialized.
        int holderValue = ConstantsHolder.VALUE;
    }
}
