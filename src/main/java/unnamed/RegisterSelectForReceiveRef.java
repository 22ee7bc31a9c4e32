/*
 * Callable reference to ChannelCore.registerSelectForReceive that registers a select clause on a
 * channel's receive side. invoke claims the next receive index, finds the segment and cell for it,
 * and tries to take an element; it retries until it gets a value, suspends, or sees the channel
 * closed, storing the outcome in the select state.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class RegisterSelectForReceiveRef extends FunctionReferenceBase implements TriFunction {
   public static final RegisterSelectForReceiveRef INSTANCE;

   static {
      // The shared INSTANCE takes three arguments; the signature string names the method being
      // referenced.
      INSTANCE = new RegisterSelectForReceiveRef(3, ChannelCore.class, "registerSelectForReceive", "registerSelectForReceive(Lkotlinx/coroutines/selects/SelectInstance;Ljava/lang/Object;)V", 0);
   }

   public RegisterSelectForReceiveRef(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }

   public final Object invoke(Object channelArg, Object selectArg, Object ignored) {
      ChannelCore channel = (ChannelCore)channelArg;
      SelectState select = (SelectState)selectArg;
      AtomicLongFieldUpdater sendersUpdater = ChannelCore.SENDERS_AND_STATUS;
      // The receive segment is read with a volatile read and is only a starting hint; the loop
      // moves it forward.
      CellSegment segment = (CellSegment)UnsafeHolder.UNSAFE.getObjectVolatile(channel, ChannelCore.RECEIVE_SEGMENT_OFFSET);

      while(true) {
         if (channel.isClosedForReceive()) {
            // A closed channel stores CHANNEL_CLOSED as the select result and ends the call
            // without claiming an index.
            select.result = ChannelSymbols.CHANNEL_CLOSED;
         } else {
            long receiverIndex = ChannelCore.RECEIVERS.getAndIncrement(channel);
            long segmentSize = ChannelSymbols.SEGMENT_SIZE;
            // The claimed index is split into segment and cell, for example index 70 with a
            // segment size of 32 gives segment 2, cell 6.
            long segmentId = receiverIndex / segmentSize;
            int cellIndex = (int)(receiverIndex % segmentSize);
            CellSegment target;
            if (segment.id != segmentId) {
               target = channel.findReceiveSegment(segmentId, segment);
               if (target == null) {
                  // When the segment cannot be found, the claimed index is dropped and the loop
                  // claims a new one.
                  continue;
               }
            } else {
               target = segment;
            }

            Object result = channel.updateCellReceive(target, cellIndex, receiverIndex, select);
            if (result == ChannelSymbols.SUSPEND) {
               if (select != null) {
                  // On suspension the segment and cell are recorded in the select state so the
                  // waiting receive can be found later.
                  select.segment = target;
                  select.index = cellIndex;
               }
            } else {
               if (result == ChannelSymbols.FAILED) {
                  // A failed cell is skipped; the previous segment is cleaned only when senders
                  // have already passed this index, and the loop retries from the target segment.
                  if (receiverIndex < channel.sendersCount()) {
                     target.cleanPrev();
                  }

                  segment = target;
                  continue;
               }

               if (result == ChannelSymbols.SUSPEND_NO_WAITER) {
                  Check.fail("unexpected");
                  return null;
               }

               target.cleanPrev();
               // A received value is stored as the select result after older segments are cleaned.
               select.result = result;
            }
         }

         return UnitResult.INSTANCE;
      }
   }
}
