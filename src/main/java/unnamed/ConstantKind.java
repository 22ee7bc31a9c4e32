/*
 * Five distinct shared instances of a ResourceUtils subclass, told apart only by identity because
 * they carry no fields of their own.
 */
package unnamed;

public final class ConstantKind extends ResourceUtils {
    public static final ConstantKind FIRST = new ConstantKind();
    public static final ConstantKind SECOND = new ConstantKind();
    public static final ConstantKind THIRD = new ConstantKind();
    public static final ConstantKind FOURTH = new ConstantKind();
    public static final ConstantKind FIFTH = new ConstantKind();
}
