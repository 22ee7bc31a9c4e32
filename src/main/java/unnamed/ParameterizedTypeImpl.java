/*
 * Implements ParameterizedType as a serializable value. The constructor validates the owner and
 * each type argument, then stores normalized forms of the owner, raw type and arguments. Equality
 * is handed to CursorUtils.typesEqual so this type can match other ParameterizedType
 * implementations, while hashing and toString are built from the stored normalized parts.
 */
package unnamed;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

public final class ParameterizedTypeImpl implements ParameterizedType, Serializable {

    public final Type ownerType;
    public final Type rawType;
    public final Type[] typeArguments;

    public ParameterizedTypeImpl(Type ownerType, Class rawType, Type... typeArguments) {
        Objects.requireNonNull(rawType);

        // A raw type that is a non-static nested class needs an owner type; top-level or static
        // nested raw types may have a null owner.
        if(ownerType == null && !Modifier.isStatic(rawType.getModifiers()) && rawType.getDeclaringClass() != null) {
            ErrorReport.fail(rawType, "Must specify owner type for ");
            // If fail returns, throw null raises a NullPointerException, so construction never
            // gets past this check.
            throw null;
        }

        this.ownerType = ownerType != null ? CursorUtils.normalize(ownerType) : null;
        this.rawType = CursorUtils.normalize(rawType);
        // The varargs array is cloned, so later changes to the caller's array do not affect this
        // type.
        this.typeArguments = (Type[])typeArguments.clone();

        int count = this.typeArguments.length;
        int i;
        // Each argument must be non-null and pass checkType before it is replaced by its
        // normalized form in the cloned array.
        for(i = 0; i < count; ++i) {
            Objects.requireNonNull(this.typeArguments[i]);
            CursorUtils.checkType(this.typeArguments[i]);
            this.typeArguments[i] = CursorUtils.normalize(this.typeArguments[i]);
        }
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof ParameterizedType) && CursorUtils.typesEqual(this, ((ParameterizedType)other));
    }

    @Override
    public final Type[] getActualTypeArguments() {
        // Returns a copy, so callers cannot modify the stored arguments.
        return (Type[])this.typeArguments.clone();
    }

    @Override
    public final Type getOwnerType() {
        return this.ownerType;
    }

    @Override
    public final Type getRawType() {
        return this.rawType;
    }

    @Override
    public final int hashCode() {
        // Argument, raw type and owner hashes are combined by XOR, with a null owner contributing
        // 0.
        int hash = Arrays.hashCode(this.typeArguments) ^ this.rawType.hashCode();
        Type owner = this.ownerType;
        return (owner != null ? owner.hashCode() : 0) ^ hash;
    }

    @Override
    public final String toString() {
        // With no arguments only the raw type name is printed; otherwise a raw Map with String and
        // Integer arguments prints as the raw name followed by <String, Integer>, each name taken
        // from CursorUtils.typeName.
        int typeArgsCount = this.typeArguments.length;
        if(typeArgsCount == 0) {
            return CursorUtils.typeName(this.rawType);
        }

        Type[] args = this.typeArguments;
        // Reserves about 30 characters per name, counting the raw type, as an initial capacity
        // only.
        StringBuilder builder = new StringBuilder((typeArgsCount + 1) * 30);
        builder.append(CursorUtils.typeName(this.rawType));
        builder.append("<");
        builder.append(CursorUtils.typeName(args[0]));
        int i = 1;
        while(i < typeArgsCount) {
            builder.append(", ");
            builder.append(CursorUtils.typeName(args[i]));
            ++i;
        }
        builder.append(">");
        return builder.toString();
    }
}
