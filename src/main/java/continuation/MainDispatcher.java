/*
 * debugName returns a readable name only when this instance is the main dispatcher or its
 * immediate variant. An UnsupportedOperationException from immediate is ignored, and any other
 * dispatcher gets null.
 */
package continuation;

public abstract class MainDispatcher extends MainCoroutineDispatcher {
    protected final String debugName() {
        MainDispatcher main = Dispatchers.getMain();
        if (this == main)
            return "Dispatchers.Main";
        MainDispatcher im = null;
        try {
            im = main.immediate();
        } catch (UnsupportedOperationException x) {
        }
        if (this == im)
            return "Dispatchers.Main.immediate";
        return null;
    }

    public abstract MainDispatcher immediate();
}
