/*
 * Lite protocol-buffer message whose generic operations all go through dynamicMethod by integer
 * code. A single default instance is built and registered with ProtoBase when the class loads, and
 * it backs the builder, the message info and the parser. The fields bitField0, name, details and
 * label hold the message state, with both strings starting empty.
 */
package unnamed;

public final class ProtoMessageLite2 extends ProtoBase {
    private static final ProtoMessageLite2 DEFAULT_INSTANCE;
    private static volatile MessageParser PARSER;

    static {
        DEFAULT_INSTANCE = new ProtoMessageLite2();
        ProtoBase.registerDefaultInstance(ProtoMessageLite2.class,
                DEFAULT_INSTANCE);
    }

    private int bitField0;
    private String name = "";
    private NestedMessage details;
    private String label = "";

    @SuppressWarnings({"ConstantConditions", "MagicConstant"})
	@Override
    public final Object dynamicMethod(int methodToInvoke) {
        // Codes are shifted down by one. Code 1 returns byte 1, 3 the message info, 4 a new
        // instance, 5 a builder, 6 the default instance and 7 the parser. Code 2 and any other
        // value reach throw null, which raises NullPointerException.
        switch (methodToInvoke - 1) {
            case 0:
	            return (byte) 1;
	
            case 2: {
	            RawMessageInfo newInfo = new RawMessageInfo(DEFAULT_INSTANCE,
                    "",
                    new Object[]{
                    "", "", "", ""
                           });
            	return newInfo;
            } case 3: {
	        	ProtoMessageLite2 newInfo = new ProtoMessageLite2();
            	return newInfo;
            }
            case 4: {
	        	ProtoMessageLite2Builder newInfo = new ProtoMessageLite2Builder(DEFAULT_INSTANCE);
            	return newInfo;
            }
            case 5: {
	            return DEFAULT_INSTANCE;
            }
            case 6: {
	            // PARSER is volatile, so the unlocked read plus the re-check under the class lock
	            // create at most one LazyParser, even with racing threads.
	            MessageParser parser = PARSER;
	            if (parser == null) {
	                synchronized (ProtoMessageLite2.class) {
	                    parser = PARSER;
	                    if (parser == null) {
	                        parser = new LazyParser(DEFAULT_INSTANCE);
	                        PARSER = parser;
	                    }
	                }
	            }
	            return parser;
            }
            default: {
	            throw null;
            }
        }
    }
}
