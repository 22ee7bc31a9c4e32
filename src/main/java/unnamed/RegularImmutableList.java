/*
 * List view over an array held without copying. Only the first length slots are used, always
 * starting at offset zero.
 */
package unnamed;

import java.util.Objects;

public final class RegularImmutableList extends BaseImmutableList {
   /* empty instance */
   public static final RegularImmutableList EMPTY = new RegularImmutableList(0, new Object[0]);

   public final transient Object[] array;
   public final transient int length;

   /**
    * length may be smaller than array.length; slots past it are ignored by get, size and
    * copyIntoArray.
    */
   public RegularImmutableList(final int length, final Object[] array) {
      super(0);
      this.array = array;
      this.length = length;
   }

   public final Object[] getArray() {
      return array;
   }

   public final int getOffset() {
      return 0;
   }

   public final int getLength() {
      return length;
   }

   public final Object get(final int index) {
      // Indexes outside 0 to length-1 are rejected, and a null slot throws instead of being
      // returned.
      Checks.checkElementIndex(index, length);
      final Object object = array[index];
      Objects.requireNonNull(object);
      return object;
   }

   public final int copyIntoArray(final Object[] dst) {
      // dst must have at least length slots; the return value is the number of elements copied.
      System.arraycopy(array, 0, dst, 0, length);
      return length;
   }

   public final int size() {
      return length;
   }
}
