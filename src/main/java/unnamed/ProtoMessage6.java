/*
 * Message type with one list field whose behavior is chosen by invokeMethod's number: it returns a
 * constant, a new instance, a factory, the shared default instance registered in the static block,
 * or a lazily built parser.
 */
package unnamed;

public final class ProtoMessage6 extends ProtoBase {
	private ProtoList fields = ObjectArrayList2.EMPTY_LIST;
	private static final ProtoMessage6 defaultInstance;

	static {
		ProtoMessage6 message = new ProtoMessage6();
		defaultInstance = message;
		ProtoBase.registerDefault(ProtoMessage6.class, message);
	}

	private static volatile MessageParser parser;

	@Override
	public final Object invokeMethod(final int method) {
		// Numbers shift down by one, so 1 selects case 0 and 7 the parser.
		switch (method - 1) {
			case 0:
				return (byte) 1;
			case 2:
				Object[] info = new Object[] { "" };
				return new vx2(defaultInstance, "", info);
			case 3:
				return new ProtoMessage6();
			case 4:
				return new DefaultFactory(defaultInstance);
			case 5:
				return defaultInstance;
			case 6:
				// Double-checked locking on the volatile field creates only one LazyParser even
				// under concurrent first calls.
				MessageParser p = parser;
				if (p == null) {
					synchronized (ProtoMessage6.class) {
						p = parser;
						if (p == null) {
							p = new LazyParser(defaultInstance);
							parser = p;
						}
					}
				}

				return p;
			default:
				throw null;
		}
	}
}
