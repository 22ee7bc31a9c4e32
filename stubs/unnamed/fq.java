package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RefCountedNode; members as their callers use them.
public class fq {
    public fq() {
    }

    public fq(RefCountedNode p0) {
    }

    public Object c() {
        return null;
    }

    public boolean d() {
        return false;
    }

    public void e() {
    }
}
