package unnamed;

// Stand-in for renamed library internals (library) that the mixed classes reach; members as their callers use them.
public class MutableList {
    public Object IndexErrors;
    public Object IndexMessages;

    public MutableList() {
    }

    public MutableList(boolean p0) {
    }

    public boolean add(Object p0) {
        return false;
    }

    public void add(int p0, Object p1) {
    }

    public void checkMutable() {
    }

    public Object get(int p0) {
        return null;
    }

    public Object remove(int p0) {
        return null;
    }

    public Object set(int p0, Object p1) {
        return null;
    }

    public int size() {
        return 0;
    }

    public CopyableList slice(int p0) {
        return null;
    }
}
