/*
 * Iterates a segmented queue channel for a suspending consumer: hasNext2 claims a receive slot,
 * buffers the element it finds in state, and next hands that element out and resets state to
 * NO_VALUE. A slot is found by atomically incrementing the channel's receive counter, splitting
 * the number into a segment id and an in-segment index, and asking the channel to update that
 * cell. When no element is ready yet, the iterator registers itself as the cell's waiter and keeps
 * a pending continuation in continuation, which is resumed once an element or a close arrives.
 * Callers are expected to alternate hasNext2 and next.
 */
package unnamed;

public final class ChannelIterator implements SuspendWaiter {
    public final QueueChannel channel;
    /**
     * Holds a buffered element, NO_VALUE when none is buffered, or CLOSED once the channel was
     * seen closed.
     */
    public Object state;
    /**
     * The pending receive while hasNext2 is suspended; it is set to null again once it is resumed
     * with an element or a close.
     */
    public Continuation continuation;

    public ChannelIterator(QueueChannel channel) {
        this.channel = channel;
        this.state = ChannelSymbols.NO_VALUE;
    }

    @Override
    public final void onCancelled(RefCountedNode segment, int index) {
        Continuation continuation = this.continuation;
        if (continuation != null) {
            continuation.onCancelled(segment, index);
        }
    }

    /**
     * Returns a Boolean directly when an element or a close is found at once; otherwise it returns
     * the pending continuation's result. A CLOSED state is not a fast-path hit, so a call made
     * after close checks the channel again.
     */
    public final Object hasNext2(ContinuationImpl continuation) {
        // An element from an earlier call that next has not yet taken is still valid, so no new
        // slot is claimed.
        if (state != ChannelSymbols.NO_VALUE && state != ChannelSymbols.CLOSED) return true;
        // The search starts from the channel's current receive segment; background then follows
        // each segment the loop moves to.
        QueueSegment background = (QueueSegment) QueueChannel.SEGMENT_REF.get(channel);
        while (true) {
            // Checking close before claiming a slot makes a closed channel return false or throw
            // its close cause without taking a counter value.
            if (channel.isClosed()) {
                state = ChannelSymbols.CLOSED;
                Throwable t = channel.closeCause();
                if (t != null) {
                    int recoveryLevel = StackRecovery.LEVEL;
                    throw sneakyThrow(t);
                }
                return false;
            }

            // Each call takes a unique slot number; with a segment size of 32, counter 70 maps to
            // segment id 2 and index 6.
            long counter = QueueChannel.RECEIVE_COUNTER.getAndIncrement(channel);
            long segmentSize = ChannelSymbols.SEGMENT_SIZE;
            long id = counter / segmentSize;
            int index = (int) (counter % segmentSize);
            QueueSegment segment = background;
            // When findSegment returns null, continue skips the update of background, so the retry
            // draws a fresh counter from the same starting segment.
            if (segment.segmentId != id) {
                QueueSegment segment2 = channel.findSegment(id, segment);
                if (segment2 == null) {
                    continue;
                } else {
                    segment = segment2;
                }
            }

            // A null waiter asks for an element without registering; the code treats SUSPENDED as
            // impossible here because no waiter was passed.
            Object result = channel.updateCell(segment, index, counter, null);
            if (result == ChannelSymbols.SUSPENDED) {

                Check.error("unreachable");
                return null;
            } else if (result != ChannelSymbols.RETRY) {
                // No element is ready yet, so the code switches to the suspending path and retries
                // the same cell, this time passing this iterator as the waiter.
                if (result == ChannelSymbols.SUSPEND_WITHOUT_WAITER) {
                    QueueChannel channel = this.channel;
                    // The intercepted caller is wrapped and stored in this.continuation before the
                    // retry, so that onCancelled can reach it as soon as the cell holds this
                    // iterator.
                    Continuation continuation2 = PendingReceive.obtain(TraceHelper.interceptedContinuation(continuation));
                    try {
                        this.continuation = continuation2;
                        Object result2 = channel.updateCell(segment, index, counter, this);
                        Invoker onUndeliveredElement = channel.onUndeliveredElement;
                        if (result2 == ChannelSymbols.SUSPENDED) {
                            // The cell now holds this iterator as its waiter; the segment and
                            // index go to the pending receive, and the element arrives later
                            // through the waiter.
                            onCancelled(segment, index);
                        } else if (result2 == ChannelSymbols.RETRY) {
                            // The slot was given up; when it lies below the send counter, the
                            // segment is marked processed for it before the next slot is claimed.
                            if (counter < channel.sendCounter()) {
                                segment.onProcessed();
                            }
                            // This is the same claim-and-update loop as the outer one, but it
                            // always passes this iterator as the waiter, and it ends by resuming
                            // continuation2 instead of returning.
                            QueueSegment handled = (QueueSegment) QueueChannel.SEGMENT_REF.get(channel);
                            while (true) {
                                if (channel.isClosed()) {
                                    // getClass serves as a null check, so a missing pending
                                    // receive throws NullPointerException here. The receive is
                                    // then resumed with false, or with a failure that carries the
                                    // close cause.
                                    Continuation continuation3 = this.continuation;
                                    continuation3.getClass();
                                    this.continuation = null;
                                    this.state = ChannelSymbols.CLOSED;
                                    Throwable t = channel.closeCause();
                                    if (t == null) {
                                        continuation3.resumeWith(Boolean.FALSE);
                                    } else {
                                        continuation3.resumeWith(new FailureResult(t));
                                    }
                                    break;
                                }
                                long counter2 = QueueChannel.RECEIVE_COUNTER.getAndIncrement(channel);
                                long segmentSize2 = ChannelSymbols.SEGMENT_SIZE;
                                long id2 = counter2 / segmentSize2;
                                int index2 = (int) (counter2 % segmentSize2);
                                QueueSegment segment2 = handled;
                                if (segment2.segmentId != id2) {
                                    QueueSegment segment3 = channel.findSegment(id2, segment2);
                                    if (segment3 == null) {
                                        continue;
                                    } else {
                                        segment2 = segment3;
                                    }
                                }
                                Object result3 = channel.updateCell(segment2, index2, counter2, this);
                                if (result3 == ChannelSymbols.SUSPENDED) {
                                    onCancelled(segment2, index2);
                                    break;
                                } else if (result3 == ChannelSymbols.RETRY) {
                                    if (counter2 < channel.sendCounter()) {
                                        segment2.onProcessed();
                                    }
                                    handled = segment2;
                                } else if (result3 == ChannelSymbols.SUSPEND_WITHOUT_WAITER) {
                                    // A waiter was supplied, so this result is treated as an
                                    // illegal state.
                                    throw new IllegalStateException("unexpected");
                                } else {
                                    segment2.onProcessed();

                                    this.state = result3;
                                    this.continuation = null;
                                    // The element is handed over by resuming with true. When the
                                    // channel has an onUndeliveredElement handler, an
                                    // ElementCallback for the element is passed along with it.
                                    continuation2.resume(Boolean.TRUE, onUndeliveredElement == null ? null : new ElementCallback(onUndeliveredElement, result3));
                                    break;
                                }
                            }
                        } else {
                            segment.onProcessed();

                            this.state = result2;
                            this.continuation = null;
                            continuation2.resume(Boolean.TRUE, onUndeliveredElement == null ? null : new ElementCallback(onUndeliveredElement, result2));
                        }
                        // The caller gets the pending receive's result rather than a Boolean
                        // computed here.
                        return continuation2.getResult();
                    } catch (Throwable th) {
                        // Any exception from the updates releases the pending receive through
                        // cleanup before it propagates.
                        continuation2.cleanup();
                        throw th;
                    }
                } else {
                    // An element was taken directly, so the cell is marked processed and the
                    // element is buffered for next.
                    segment.onProcessed();

                    this.state = result;
                    return true;
                }
            }
            // RETRY on the first attempt follows the same rule as the suspending path; the loop
            // then continues from this segment.
            if (counter < channel.sendCounter()) {
                segment.onProcessed();
            }
            background = segment;
        }
    }

    public final Object next() {
        Object state = this.state;
        // Calling next without a preceding hasNext2 is an error.
        if (state == ChannelSymbols.NO_VALUE) {
            Check.error("`hasNext()` has not been invoked");
            return null;
        }
        // Clearing state first means each element is returned only once; a later hasNext2 claims a
        // new slot.
        this.state = ChannelSymbols.NO_VALUE;
        if (state != ChannelSymbols.CLOSED) return state;

        // After a close, next throws the channel's receive exception instead of returning a value.
        Throwable th = channel.receiveException();
        int recoveryLevel = StackRecovery.LEVEL;
        throw sneakyThrow(th);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check runs and the original throwable propagates
        // unchanged; the declared RuntimeException return only lets callers write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }
}
