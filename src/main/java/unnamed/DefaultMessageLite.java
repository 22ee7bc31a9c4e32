/*
 * Field-less message type with the same dynamicMethod codes as the other default messages, but its
 * schema info carries no object array. One default instance is registered at class load.
 */
package unnamed;

public final class DefaultMessageLite extends ProtoMessageBase {

	@Override
	public final Object dynamicMethod(int method) {
		switch (method) {
			case 1:
				return Byte.valueOf((byte)1);
			case 3:
				return new ProtoMessageInfo(DEFAULT_INSTANCE, "", null);
			case 4:
				return new DefaultMessageLite();
			case 5:
				return new ProtoWrapper(DefaultMessageLite.DEFAULT_INSTANCE);
			case 6:
				return DEFAULT_INSTANCE;
		}

		throw null;
	}

	static {
		DefaultMessageLite instance = new DefaultMessageLite();
		DEFAULT_INSTANCE = instance;

		ProtoMessageBase.registerDefault(DefaultMessageLite.class, instance);
	}

	private static final DefaultMessageLite DEFAULT_INSTANCE;
}
