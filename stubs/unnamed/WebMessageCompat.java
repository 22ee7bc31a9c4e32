package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class WebMessageCompat {
    public final int type;
    public final String data;
    public final byte[] arrayBuffer;

    public WebMessageCompat(String data) {
        this.type = 0;
        this.data = data;
        this.arrayBuffer = null;
    }

    public WebMessageCompat(byte[] arrayBuffer) {
        this.type = 1;
        this.data = null;
        this.arrayBuffer = arrayBuffer;
    }
}
