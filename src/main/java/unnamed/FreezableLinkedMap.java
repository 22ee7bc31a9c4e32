/*
 * A LinkedHashMap that refuses changes while its mutable flag is false. Every mutator shown calls
 * checkMutable first, and put and putAll also reject null keys and values. equals and hashCode
 * compare byte[] entries by content rather than by identity. EMPTY is a shared frozen instance,
 * and mutableCopy returns an editable copy.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class FreezableLinkedMap extends LinkedHashMap {
    /**
     * The no-arg constructor sets this to true, but the copying constructor leaves it false. A map
     * built from another map therefore starts frozen unless the flag is set afterwards.
     */
    public boolean mutable;
    public static final FreezableLinkedMap EMPTY = new FreezableLinkedMap();

    public FreezableLinkedMap(Map data) {
        super(data);
    }

    public FreezableLinkedMap() {
        super();
        this.mutable = true;
    }

    static {
        // The freeze happens here, after construction, because the no-arg constructor turns the
        // flag on.
        EMPTY.mutable = false;
    }

    public final Set entrySet() {
        // An empty map answers with the shared immutable empty set rather than its own entry view.
        return this.isEmpty() ? Collections.emptySet() : super.entrySet();
    }

    public final Object put(Object key, Object value) {
        this.checkMutable();
        // The mutability check comes first, so a frozen map throws before any null check.
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);
        return super.put(key, value);
    }

    public final void putAll(Map prototype) {
        this.checkMutable();
        // Every entry is checked before any is copied, so a null key or value anywhere leaves this
        // map unchanged.
        for(Object key : prototype.keySet()) {
            Objects.requireNonNull(key);
            Objects.requireNonNull(prototype.get(key));
        }
        super.putAll(prototype);
    }

    public final void clear() {
        this.checkMutable();
        super.clear();
    }

    public final Object remove(Object key) {
        this.checkMutable();
        return super.remove(key);
    }

    public final void checkMutable() {
        if(!this.mutable) {
            Logger3.throwUnsupported();
        }
    }

    public final boolean equals(Object other) {
        // Any Map can compare equal, not just this class. The same object is equal at once.
        // Otherwise sizes must match, then every key must be present with an equal value.
        if(other instanceof Map) {
            if(this != other) {
                Map map = (Map)other;
                if(this.size() != map.size()) {
                    return false;
                }
                for(Object item : this.entrySet()) {
                    Map.Entry entry = (Map.Entry)item;
                    if(!map.containsKey(entry.getKey())) {
                        return false;
                    }
                    Object value = entry.getValue();
                    Object otherValue = map.get(entry.getKey());
                    // Two byte[] values are equal when their contents match; other values use
                    // their own equals.
                    if(value instanceof byte[] && otherValue instanceof byte[]) {
                        if(!Arrays.equals((byte[])value, (byte[])otherValue)) {
                            return false;
                        }
                    }
                    else if(!value.equals(otherValue)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Sums keyHash XOR valueHash over all entries, so insertion order does not affect the result.
     * A byte[] hash starts at the array length and folds in each byte times 31. For {1, 2}: 2,
     * then 2*31+1 = 63, then 63*31+2 = 1955. A byte[] hash of 0 is replaced by 1.
     */
    public final int hashCode() {
        int result = 0;
        for(Object item : this.entrySet()) {
            Object key = ((Map.Entry)item).getKey();
            int keyHash;
            if(key instanceof byte[]) {
                byte[] bytes = (byte[])key;
                keyHash = bytes.length;
                for(byte b : bytes) {
                    keyHash = keyHash * 31 + b;
                }
                if(keyHash == 0) {
                    keyHash = 1;
                }
            }
            else {
                keyHash = key.hashCode();
            }
            Object value = ((Map.Entry)item).getValue();
            int valueHash;
            if(value instanceof byte[]) {
                byte[] bytes = (byte[])value;
                valueHash = bytes.length;
                for(byte b : bytes) {
                    valueHash = valueHash * 31 + b;
                }
                if(valueHash == 0) {
                    valueHash = 1;
                }
            }
            else {
                valueHash = value.hashCode();
            }
            result += keyHash ^ valueHash;
        }
        return result;
    }

    public final FreezableLinkedMap mutableCopy() {
        // An empty source yields a fresh empty mutable map. Otherwise the entries are copied and
        // the copy is explicitly unfrozen, since the copying constructor leaves it frozen.
        if(this.isEmpty()) {
            return new FreezableLinkedMap();
        }
        FreezableLinkedMap freezableLinkedMap = new FreezableLinkedMap(this);
        freezableLinkedMap.mutable = true;
        return freezableLinkedMap;
    }
}
