/*
 * Hands back one fixed adapter when the requested type's class is exactly rawType or
 * alternateType, and null otherwise.
 */
package unnamed;

public final class SingleTypeAdapterFactory implements fz1 {
    public final ez1 adapter;
    public final Class alternateType;
    public final Class rawType;

    public SingleTypeAdapterFactory(Class rawType, Class alternateType, ez1 adapter) {
        this.rawType = rawType;
        this.alternateType = alternateType;
        this.adapter = adapter;
    }

    /**
     * Matching is by identity on type.a, so a subclass of either class gets null.
     */
    @Override
    public final ez1 create(di0 gson, l02 type) {
        Class aClass = type.a;
        if (aClass == this.rawType || aClass == this.alternateType) {
            return this.adapter;
        }
        return null;
    }

    /**
     * Prints the alternate type before the raw type, joined by '+'.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Factory[type=");
        sb.append(this.alternateType.getName());
        sb.append("+");
        sb.append(this.rawType.getName());
        sb.append(",adapter=");
        sb.append(this.adapter);
        sb.append("]");
        return sb.toString();
    }
}
