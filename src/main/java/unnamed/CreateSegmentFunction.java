/*
 * Singleton two-argument function reference that builds a new ChannelChunk after a given one. It
 * records its owner class, name and JVM signature with the superclass.
 */
package unnamed;

import java.util.Objects;

public final class CreateSegmentFunction extends FunctionRef implements FlowPayload {
	public static final CreateSegmentFunction CREATE_SEGMENT;

	static {
		CreateSegmentFunction instance = new CreateSegmentFunction(2, ChannelHelpers.class, "createSegment", "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);
		CREATE_SEGMENT = instance;
	}

	public CreateSegmentFunction(int arity, Class owner, String name, String signature, int flags) {
		super(arity, owner, name, signature, flags);
	}

	@Override
	public final Object invoke(Object id, Object prev) {
		long segmentId = ((Number)id).longValue();
		ChannelChunk previous = (ChannelChunk) prev;

		ChannelChunk e = ChannelHelpers.PLACEHOLDER_SEGMENT;
		// prev must be non-null and carry a non-null owner, otherwise a NullPointerException is
		// thrown. The new chunk takes the numeric id as a long, links to previous, reuses its
		// owner and gets 0 as its last argument.
		return new ChannelChunk(segmentId, previous, Objects.requireNonNull(previous.owner), 0);
	}

}
