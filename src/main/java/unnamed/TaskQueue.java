/*
 * Runs a concurrent queue whose work is delegated to a current QueueState, held in a volatile
 * field and read and swapped through Unsafe at an offset found in the static initialiser. Every
 * operation loops until it completes. When the current state reports that it cannot serve the
 * call, the caller asks it for its successor, swings the field from current to next by CAS, and
 * retries against whatever state is now current.
 */
package unnamed;

import sun.misc.Unsafe;

public class TaskQueue {
   public static final long stateOffset;
   private volatile Object _cur$volatile = new QueueState(8, false);

   /**
    * Maps the result codes: 0 means added and returns true, 2 returns false, 1 advances to the
    * next state, and any other code retries.
    */
   public final boolean addTask(Runnable task) {
      while (true) {
         QueueState current = (QueueState) UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset);
         int result = current.add(task);
         if (result == 0) {
            return true;
         }

         if (result != 1) {
            if (result != 2) {
               continue;
            }

            return false;
         }

         QueueState next = current.next();

         Unsafe unsafe;
         do {
            unsafe = UnsafeHolder.unsafe;
         } while (!unsafe.compareAndSwapObject(this, stateOffset, current, next) && unsafe.getObjectVolatile(this, stateOffset) == current);
      }
   }

   public final void close() {
      while (true) {
         QueueState current = (QueueState) UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset);
         // Returns once the current state accepts the close. Otherwise the queue moves to the next
         // state and tries again.
         if (current.close()) {
            return;
         }

         QueueState next = current.next();

         while (!UnsafeHolder.unsafe.compareAndSwapObject(this, stateOffset, current, next) && UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset) == current) {
         }
      }
   }

   public final int size() {
      QueueState current = (QueueState) UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset);
      long state = UnsafeHolder.unsafe.getLongVolatile(current, QueueState.STATE_OFFSET);
      // head index in the low 30 bits, tail index in the next 30 bits
      return (int)((state & 1152921503533105152L) >> 30) - (int)(state & 1073741823L) & 1073741823;
   }

   public final Object poll() {
      while (true) {
         QueueState current = (QueueState) UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset);
         Object element = current.removeFirst();
         // The REMOVE_FROZEN sentinel means this state cannot hand out elements. Any other value,
         // null included, is returned as is.
         if (element != QueueState.REMOVE_FROZEN) {
            return element;
         }

         QueueState next = current.next();

         while (!UnsafeHolder.unsafe.compareAndSwapObject(this, stateOffset, current, next) && UnsafeHolder.unsafe.getObjectVolatile(this, stateOffset) == current) {
         }
      }
   }

   static {
      try {
         // The offset is computed once and shared by every instance. A failure is rethrown
         // unchanged, so class initialisation fails.
         stateOffset = UnsafeHolder.unsafe.objectFieldOffset(TaskQueue.class.getDeclaredField("_cur$volatile"));
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable be thrown without declaring it. The method never
    * returns normally, so `throw rethrow(...)` only satisfies the compiler.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
