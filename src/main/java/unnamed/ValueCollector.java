/*
 * Takes one value together with a ResumeHandle and returns an Object.
 */
package unnamed;

public interface ValueCollector {
    Object emit(Object value, ResumeHandle continuation);
}
