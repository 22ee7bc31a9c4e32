/*
 * Extends Continuation with tryResume, which returns a StatusCode, and completeResume.
 */
package unnamed;

public interface EventSink2 extends Continuation {
    StatusCode tryResume(Object obj, CancellationHandler cancellationHandler);

    void completeResume(Object obj);
}
