/*
 * Performs compare-and-set and ordered writes on the fields of future and listener nodes, using
 * five field updaters supplied to the constructor. The casHead, casValue and casWaiters methods
 * share one loop shape: they return true on a successful swap, retry while the field still equals
 * the expected value, and return false once it holds anything else. The putNext and putThread
 * methods use lazySet, which orders the write but does not publish it to other threads at once.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicHelperUpdaters extends AtomicHelper {
   public final AtomicReferenceFieldUpdater threadUpdater;
   public final AtomicReferenceFieldUpdater nextUpdater;
   public final AtomicReferenceFieldUpdater waitersUpdater;
   public final AtomicReferenceFieldUpdater headUpdater;
   public final AtomicReferenceFieldUpdater valueUpdater;

   public AtomicHelperUpdaters(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater waitersUpdater, AtomicReferenceFieldUpdater headUpdater, AtomicReferenceFieldUpdater valueUpdater) {
      this.threadUpdater = threadUpdater;
      this.nextUpdater = nextUpdater;
      this.waitersUpdater = waitersUpdater;
      this.headUpdater = headUpdater;
      this.valueUpdater = valueUpdater;
   }

   /**
    * Returns false only after reading back a head different from expected, so a caller that sees
    * false knows another writer changed the field.
    */
   @Override
   public final boolean casHead(FutureNode receiver, WaiterNode expected, WaiterNode updated) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.headUpdater;
         if (updater.compareAndSet(receiver, expected, updated)) {
            return true;
         }
      } while(updater.get(receiver) == expected);

      return false;
   }

   /**
    * Same retry rule as casHead: the loop ends on success or on a value that is no longer the
    * expected one.
    */
   @Override
   public final boolean casValue(FutureNode receiver, Object expected, Object updated) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.valueUpdater;
         if (updater.compareAndSet(receiver, expected, updated)) {
            return true;
         }
      } while(updater.get(receiver) == expected);

      return false;
   }

   @Override
   public final boolean casWaiters(FutureNode receiver, ListenerNode expected, ListenerNode updated) {
      AtomicReferenceFieldUpdater updater;
      do {
         updater = this.waitersUpdater;
         if (updater.compareAndSet(receiver, expected, updated)) {
            return true;
         }
      } while(updater.get(receiver) == expected);

      return false;
   }

   @Override
   public final void putNext(ListenerNode listenerNode, ListenerNode next) {
      // A lazySet is enough here only if a later volatile write or successful CAS publishes the
      // node before another thread reads next.
      this.nextUpdater.lazySet(listenerNode, next);
   }

   @Override
   public final void putThread(ListenerNode listenerNode, Thread newValue) {
      this.threadUpdater.lazySet(listenerNode, newValue);
   }
}
