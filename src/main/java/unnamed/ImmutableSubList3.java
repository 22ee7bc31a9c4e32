/*
 * Read-only list view over every second slot of a shared array, starting at offset, whose length
 * is fixed at creation.
 */
package unnamed;

import java.util.Objects;

public final class ImmutableSubList3 extends ImmutableListBase {
   public final transient Object[] elements;
   public final transient int offset;
   public final transient int size;

   public ImmutableSubList3(int offset, int size, Object[] elements) {
      this.elements = elements;
      this.offset = offset;
      this.size = size;
   }

   @Override
   public final Object get(int index) {
      // The index is checked against size first, because the backing array is longer than the
      // view.
      CommonUtils.checkElementIndex(index, this.size);
      // Elements are stored interleaved; every second slot belongs to this view.
      Object element = this.elements[index * 2 + this.offset];
      // A null slot throws instead of being returned, for example offset 1 and index 2 read
      // elements[5].
      Objects.requireNonNull(element);
      return element;
   }

   @Override
   public final boolean isPartialView() {
      return true;
   }

   @Override
   public final int size() {
      return this.size;
   }
}
