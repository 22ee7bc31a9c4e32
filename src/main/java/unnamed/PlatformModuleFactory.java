/*
 * Callable in two shared variants: PLATFORM builds a fresh internal.platform function object that
 * exposes a getVersion function, and NULL_RESULT returns null.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class PlatformModuleFactory implements Callable {
    public static final PlatformModuleFactory PLATFORM = new PlatformModuleFactory(0);
    public static final PlatformModuleFactory NULL_RESULT = new PlatformModuleFactory(1);
    public final int kind;

    public PlatformModuleFactory(int i) {
        this.kind = i;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                // Each call builds new objects; getVersion is reachable through the platform
                // object's properties map under its own name.
                PropertyObject platform = new InternalFunction("internal.platform", 4);
                InternalFunction getVersion = new InternalFunction("getVersion", 3);
                platform.properties.put("getVersion", getVersion);
                return platform;
            default:
                return null;
        }
    }
}
