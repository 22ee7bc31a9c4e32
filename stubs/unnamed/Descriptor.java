package unnamed;

// Stand-in for renamed library internals (kotlinx-serialization) used by AppHelpers; members as their callers use them.
public interface Descriptor {
    String getName();

    int getElementCount();

    Descriptor getElementDescriptor(int index);

    Object getKind();
}
