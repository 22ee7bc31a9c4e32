/*
 * Pairs a resource key with its value; both are fixed at construction.
 */
package unnamed;

public final class ResourcePair {
   public final ResourceKey key;
   public final ResourceValue value;

   public ResourcePair(ResourceKey key, ResourceValue value) {
      this.key = key;
      this.value = value;
   }

}
