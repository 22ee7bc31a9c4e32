/*
 * Query interface over a described type, covering its name, modifiers, abstract and synthetic
 * flags, owner and annotations, plus per-index names, annotations and member descriptors.
 */
package unnamed;

import java.util.List;

public interface TypeDescriptor {
    String getName();

    boolean isAbstract();

    int indexOfName(String str);

    DescriptorKind getOwner();

    int getModifiers();

    String getNameAt(int i);

    List getAnnotations();

    boolean isSynthetic();

    List getAnnotationsAt(int i);

    TypeDescriptor getMemberAt(int i);

}
