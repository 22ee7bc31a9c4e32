package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter, VariantHolder and by stand-ins ServiceBundle, ServiceFactory, SettingsTransform; members as their callers use them.
public class ComponentProvider extends SettingsTransform {
    public ComponentProvider() {
    }

    public ComponentProvider(int p0) {
    }

    public Object get() {
        return null;
    }
}
