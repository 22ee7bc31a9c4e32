/*
 * Describes a structured type by its serial name and a fixed number of elements, whose names are
 * filled in order through addElement. Once the last element is added, a name-to-index map is
 * built, and indexOfName and getEntries read it. Element serializers, type parameter descriptors
 * and the hash are computed lazily on first use by initializer objects that hold this descriptor.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeneratedSerialDescriptor implements TypeDescriptor, EntryProvider {
    public final String serialName;
    public final SerializerSource owner;
    public final int elementsCount;
    /**
     * Starts at -1 so the first addElement writes slot 0.
     */
    public int lastAddedIndex;
    public final String[] names;
    public final List[] elementAnnotations;
    public final boolean[] elementFlags;
    public Map indices;
    public final LazyValue elementSerializers;
    public final LazyValue typeParameterDescriptors;
    public final LazyValue hash;

    public GeneratedSerialDescriptor(String serialName, SerializerSource owner, int elementsCount) {
        this.serialName = serialName;
        this.owner = owner;
        this.elementsCount = elementsCount;
        lastAddedIndex = -1;
        String[] names = new String[elementsCount];
        for (int i = 0; i < elementsCount; i++) {
            // Placeholder names remain until addElement fills each slot.
            names[i] = "[UNINITIALIZED]";
        }
        this.names = names;
        int count = this.elementsCount;
        elementAnnotations = new List[count];
        elementFlags = new boolean[count];
        // Stays empty until every element is added, so before that indexOfName returns -3 and
        // getEntries is empty.
        indices = EmptyMaps.EMPTY;
        elementSerializers = LazyValues.create(new DescriptorInitializer(this, 0));
        typeParameterDescriptors = LazyValues.create(new TypeParamsInitializer(this));
        hash = LazyValues.create(new DescriptorInitializer(this, 1));
    }

    @Override
    public final String getName() {
        return serialName;
    }

    @Override
    public final Set getEntries() {
        return indices.keySet();
    }

    @Override
    public final boolean isAbstract() {
        return false;
    }

    @Override
    public final int indexOfName(String str) {
        Integer num = (Integer) indices.get(str);
        if (num != null) {
            return num;
        }
        // -3 is returned for a name that is not in the map.
        return -3;
    }

    @Override
    public final DescriptorKind getKind() {
        return DescriptorKinds.STRUCTURE;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof GeneratedSerialDescriptor) {
                TypeDescriptor other = (TypeDescriptor) o;
                if (serialName.equals(other.getName())) {
                    GeneratedSerialDescriptor otherDescriptor = (GeneratedSerialDescriptor) o;
                    // Forces both lazy type parameter arrays and compares them element by element.
                    if (Arrays.equals((TypeDescriptor[]) typeParameterDescriptors.getValue(), (TypeDescriptor[]) otherDescriptor.typeParameterDescriptors.getValue())) {
                        int otherCount = other.getElementsCount();
                        int count = this.elementsCount;
                        if (count == otherCount) {
                            for (int i = 0; i < count; i++) {
                                // Compares each element's own descriptor name and kind, not the
                                // element names held in names.
                                if (!ObjectUtils.areEqual(getMemberAt(i).getName(), other.getMemberAt(i).getName())
                                        || !ObjectUtils.areEqual(getMemberAt(i).getKind(), other.getMemberAt(i).getKind())) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int getElementsCount() {
        return elementsCount;
    }

    @Override
    public final String getNameAt(int i) {
        return names[i];
    }

    @Override
    public final List getAnnotations() {
        return EmptyLists.EMPTY;
    }

    @Override
    public boolean isSynthetic() {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed once by its lazy initializer and reused.
        return ((Number) hash.getValue()).intValue();
    }

    @Override
    public final List getAnnotationsAt(int i) {
        List list = elementAnnotations[i];
        // Slots with no annotations give the shared empty list.
        return list == null ? EmptyLists.EMPTY : list;
    }

    @Override
    public final TypeDescriptor getMemberAt(int i) {
        // The first call forces the lazy serializer array.
        return ((ElementSerializer[]) elementSerializers.getValue())[i].getDescriptor();
    }

    /**
     * Must run exactly elementsCount times; one more call indexes past the arrays and throws.
     */
    public final void addElement(String name, boolean flag) {
        int index = lastAddedIndex + 1;
        lastAddedIndex = index;
        String[] names = this.names;
        names[index] = name;
        elementFlags[index] = flag;
        elementAnnotations[index] = null;
        // once the last element is added, the name lookup map is built
        if (index == elementsCount - 1) {
            // The map is built once, after the last slot is filled. For duplicate names the later
            // index wins; for example, names a, b, a map a to 2.
            HashMap map = new HashMap<>();
            int length = names.length;
            for (int i = 0; i < length; i++) {
                map.put(names[i], i);
            }
            indices = map;
        }
    }

    @Override
    public final String toString() {
        // Joins each index from 0 up to but not including elementsCount, mapped through the
        // function object. The result is wrapped between the serial name plus an opening
        // parenthesis and a closing parenthesis.
        return CollectionJoins.joinToString(Ranges.until(0, elementsCount), ", ", serialName.concat("("), ")", 0, new SwitchFunction(5, this), 24);
    }
}
