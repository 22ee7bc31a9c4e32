package unnamed;

/**
 * Looks up a ResolvedResource for a string key through resolve.
 */
public interface ResourceResolver {
   ResolvedResource resolve(String key);
}
