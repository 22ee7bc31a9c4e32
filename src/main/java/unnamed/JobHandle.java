/*
 * A disposable job handle that reports its parent and whether it accepts a given failure cause.
 */
package unnamed;

public interface JobHandle extends Disposable {

   boolean accepts(Throwable cause);

   JobParent getParent();
}
