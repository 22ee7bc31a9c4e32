/*
 * Declares a single accessor that supplies a Result.
 */
package unnamed;

public interface ResultProvider {

   Result getResult();
}
