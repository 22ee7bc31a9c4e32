/*
 * Base for a flow that carries a context, a buffer capacity and an overflow strategy. fuse merges
 * newly requested settings with the stored ones and returns this when nothing changed, or else a
 * copy from the subclass's create. produce starts a CancellableJobNode over a channel sized from
 * the stored capacity, and collect runs a SuspendTask in scope. toString lists only settings that
 * differ from an empty context, capacity -3 and SUSPEND.
 */
package unnamed;

import java.util.ArrayList;

public abstract class BufferedChannelFlow implements MergeableFlow {
    public final ServiceContainer context;
    public final int capacity;
    public final OverflowStrategy overflow;

    public BufferedChannelFlow(ServiceContainer serviceContainer, int i, OverflowStrategy overflowStrategy) {
        this.context = serviceContainer;
        this.capacity = i;
        this.overflow = overflowStrategy;
    }

    public String describe() {
        return null;
    }

    @Override
    public final FlowData fuse(ServiceContainer serviceContainer, int i, OverflowStrategy overflowStrategy) {
        // The caller's context is combined with this one through plus before the comparison, so an
        // unchanged result lets fuse return this.
        ServiceContainer serviceContainerPlus = serviceContainer.plus(this.context);
        // -3 and -2 are special capacity markers; other capacities are summed, saturating on overflow
        if (overflowStrategy == OverflowStrategy.SUSPEND) {
            int i2 = this.capacity;
            // A stored -3 keeps the requested capacity, a requested -3 takes the stored one, and a
            // stored -2 keeps the request.
            if (i2 != -3) {
                if (i != -3) {
                    if (i2 != -2) {
                        if (i == -2) {
                            i = i2;
                        } else {
                            // Example: stored 16 with requested 32 gives 48, and stored 16 with
                            // requested -2 keeps 16; a sum past Integer.MAX_VALUE wraps negative
                            // and is clamped to MAX_VALUE.
                            int i3 = i2 + i;
                            i = i3 < 0 ? Integer.MAX_VALUE : i3;
                        }
                    }
                } else {
                    i = i2;
                }
            }
            // Under SUSPEND the stored strategy wins, so a SUSPEND request never replaces it.
            overflowStrategy = this.overflow;
        }
        // All three settings must match for this to be reused; otherwise create builds a new
        // instance with the merged values.
        return (CharUtils.areEqual(serviceContainerPlus, this.context) && i == this.capacity && overflowStrategy == this.overflow) ? this : create(serviceContainerPlus, i, overflowStrategy);
    }

    @Override
    public Object collect(Emitter emitter, Continuation continuation) {
        // runInScope returns COROUTINE_SUSPENDED when it suspends; that marker is passed up so the
        // caller suspends too, and any other outcome reports UnitResult.INSTANCE.
        Object objH = FontFamilyParser.runInScope(new SuspendTask(emitter, this, null, 0), continuation);
        return objH == CoroutineState.COROUTINE_SUSPENDED ? objH : UnitResult.INSTANCE;
    }

    public abstract Object collectTo(CancellableJobNode job, MultiStepCoroutine multiStepCoroutine);

    /**
     * fuse calls this only when the context, capacity or strategy differs from the stored one, and
     * uses its result as the fused flow.
     */
    public abstract BufferedChannelFlow create(ServiceContainer serviceContainer, int i, OverflowStrategy overflowStrategy);

    public ChannelHandle produce(ChannelProvider channelProvider) {
        MultiStepCoroutine multiStepCoroutine;
        int i = this.capacity;
        // -3 is turned into -2 before the channel is created, so createChannel never receives -3.
        if (i == -3) {
            i = -2;
        }
        multiStepCoroutine = new MultiStepCoroutine(this, null, 0);
        MessageChannel channel = SqrtTable.createChannel(i, this.overflow, null, 4);
        ServiceContainer serviceContainerN = TextFormatter.newContext(channelProvider, this.context);
        CancellableJobNode job = new CancellableJobNode(serviceContainerN, channel);
        // Started ATOMIC with the job as receiver and the MultiStepCoroutine as body, then
        // returned as the channel handle.
        job.start(StartMode.ATOMIC, job, multiStepCoroutine);
        return job;
    }

    public String toString() {
        ArrayList arrayList = new ArrayList(4);
        String strA = describe();
        if (strA != null) {
            arrayList.add(strA);
        }
        EmptyServiceContainer emptyContainer = EmptyServiceContainer.INSTANCE;
        ServiceContainer serviceContainer = this.context;
        if (serviceContainer != emptyContainer) {
            arrayList.add("context=" + serviceContainer);
        }
        int i = this.capacity;
        if (i != -3) {
            arrayList.add("capacity=" + i);
        }
        OverflowStrategy overflowStrategy = this.overflow;
        if (overflowStrategy != OverflowStrategy.SUSPEND) {
            arrayList.add("onBufferOverflow=" + overflowStrategy);
        }
        // Example: a flow with capacity 64, an empty context, SUSPEND and no describe text prints
        // as its simple class name followed by [capacity=64].
        return getClass().getSimpleName() + '[' + CollectionsUtil.joinToString(arrayList, ", ", null, null, 0, null, 62) + ']';
    }
}
