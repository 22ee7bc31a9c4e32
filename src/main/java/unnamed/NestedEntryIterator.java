/*
 * Flattens a key-to-collection map into aq0 pairs by walking the outer entries and, for each key,
 * every element of that entry's zp0 value, so {x: [1, 2], y: [3]} yields (x,1), (x,2), (y,3).
 * currentKey and innerIterator carry the position between next() calls.
 */
package unnamed;

import java.util.Map;
import java.util.Objects;

public final class NestedEntryIterator extends i32 {
   public final i32 outerIterator;
   public Object currentKey;
   public i32 innerIterator;

   public NestedEntryIterator(kq0 builder) {
      super(0);
      this.outerIterator = builder.a.d().n_2();
      this.currentKey = null;
      this.innerIterator = js0.h;
   }

   @Override
   public final boolean hasNext() {
      return this.innerIterator.hasNext() || this.outerIterator.hasNext();
   }

   @Override
   public final Object next() {
      // Advances to the next outer entry only when the current inner iterator is used up; the
      // first call does so whenever js0.h has no elements.
      if (!this.innerIterator.hasNext()) {
         Map.Entry entry = (Map.Entry)this.outerIterator.next();
         this.currentKey = entry.getKey();
         this.innerIterator = ((zp0)entry.getValue()).n_2();
      }

      Object key = this.currentKey;
      Objects.requireNonNull(key);
      Object value = this.innerIterator.next();
      return new aq0(key, value);
   }
}
