/*
 * Immutable record of a target package name and its major and minor version numbers.
 */
package unnamed;

import java.util.Objects;

public final class TargetPackageInfo {
    public final String targetPackage;

    public final int majorVersion;

    public final int minorVersion;

    public TargetPackageInfo(final String targetPackage, final int majorVersion, final int minorVersion) {
        // A null package fails at once with NullPointerException; the version numbers are stored
        // unchecked, so any int is accepted.
        this.targetPackage = Objects.requireNonNull(targetPackage, "targetPackage cannot be null");
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }
}
