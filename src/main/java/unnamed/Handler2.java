/*
 * Base for handlers: subclasses implement handle, and onEvent by default only rejects null event
 * arguments.
 */
package unnamed;

public abstract class Handler2 {
    public static final DefaultHandler defaultHandler = new DefaultHandler();

    public abstract void handle(HandlerContext context);

    public void onEvent(PopupHolder popupHolder, EventArgs eventArgs) {
        // getClass throws a NullPointerException when eventArgs is null and otherwise does
        // nothing.
        eventArgs.getClass();
    }
}
