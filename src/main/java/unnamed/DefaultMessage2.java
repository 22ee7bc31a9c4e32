/*
 * Message type whose dynamicMethod answers lookup codes 1, 3, 4, 5 and 6 with a flag, schema info,
 * a new instance, a wrapper or the shared default. Any other code ends in a NullPointerException.
 */
package unnamed;

public final class DefaultMessage2 extends ProtoMessageBase {
	private int flags;
	private NestedMessage value;

	@Override
	public final Object dynamicMethod(int method) {
		switch (method) {
			case 1:
				return Byte.valueOf((byte)1);
			case 3:
				Object[] arr = new Object[]{"", ""};
				return new ProtoMessageInfo(DEFAULT_INSTANCE, "", arr);
			case 4:
				return new DefaultMessage2();
			case 5:
				return new ProtoWrapper(DEFAULT_INSTANCE);
			case 6:
				return DEFAULT_INSTANCE;
		}

		throw null;
	}

	static {
		// The default instance is created and registered once, when the class initializes.
		DefaultMessage2 instance = new DefaultMessage2();
		DEFAULT_INSTANCE = instance;

		registerDefault(DefaultMessage2.class, instance);
	}

	private static final DefaultMessage2 DEFAULT_INSTANCE;
}
