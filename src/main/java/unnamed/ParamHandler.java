/*
 * Abstract handler holding two int parameters fixed at construction; subclasses supply handle for
 * a HandlerTarget.
 */
package unnamed;

public abstract class ParamHandler {
    public final int first;
    public final int second;

    public ParamHandler(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public abstract void handle(HandlerTarget target);
}
