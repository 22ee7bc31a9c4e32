/*
 * Implements GenericArrayType with the component type null-checked and canonicalized once at
 * construction. Equality goes to CursorUtils.typesEqual against any GenericArrayType. hashCode
 * uses only the component type, and toString appends "[]" to its rendered name.
 */
package unnamed;

import java.io.Serializable;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

public final class GenericArrayTypeImpl implements GenericArrayType, Serializable {
    public final Type componentType;

    public GenericArrayTypeImpl(Type type) {
        Objects.requireNonNull(type);
        this.componentType = CursorUtils.canonicalize(type);
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof GenericArrayType && CursorUtils.typesEqual(this, (GenericArrayType)o);
    }

    @Override
    public final Type getGenericComponentType() {
        return this.componentType;
    }

    @Override
    public final int hashCode() {
        return this.componentType.hashCode();
    }

    @Override
    public final String toString() {
        return CursorUtils.typeToString(this.componentType) + "[]";
    }
}
