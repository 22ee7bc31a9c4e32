package unnamed;

import java.lang.reflect.Field;

/** A reflected field kept once looked up; the views only read it (it stays null). */
public final class FieldCache {
    public static Field cachedField;

    private FieldCache() {
    }
}
