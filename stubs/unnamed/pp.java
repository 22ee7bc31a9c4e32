package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ConsoleStub; members as their callers use them.
public class pp implements Runnable {
    public pp() {
    }

    public pp(int p0, ch p1) {
    }

    public void run() {
    }
}
