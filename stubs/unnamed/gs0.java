package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ConsoleStub; members as their callers use them.
public class gs0 implements Runnable {
    public gs0() {
    }

    public gs0(ConsoleStub p0, int p1, String p2, String p3, int p4, int p5, String p6) {
    }

    public void run() {
    }
}
