package unnamed;

/** The bestiary's record of one creature kind: how many were met, and the ranks seen as bits. */
public class Annotation {
    public final int typeId;
    public int count;
    public byte rankMask;

    public Annotation(int typeId) {
        this.typeId = typeId;
    }
}
