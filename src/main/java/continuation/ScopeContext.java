/*
 * Marker interface that adds no members to CoroutineScope.
 */
package continuation;

public interface ScopeContext extends CoroutineScope{}
