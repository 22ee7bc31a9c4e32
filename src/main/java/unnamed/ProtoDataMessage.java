/*
 * Message type with a text field, a repeated items field and a flag, whose dispatch method answers
 * numbered requests from the shared ProtoBase code. The class block creates the one default
 * instance and registers it with ProtoBase, and dispatch returns it or builds parsers from it.
 */
package unnamed;

public final class ProtoDataMessage extends ProtoBase {
   private static volatile MessageParser PARSER;
   private static final ProtoDataMessage DEFAULT_INSTANCE;
   private int bitField;
   private boolean isEnabled;
   private RepeatedField items;
   private String text;

   static {
      ProtoDataMessage defaultInstance = new ProtoDataMessage();
      DEFAULT_INSTANCE = defaultInstance;
      ProtoBase.registerDefault(ProtoDataMessage.class, defaultInstance);
   }

   public ProtoDataMessage() {
      this.text = "";
      // A new message starts with empty text and the shared empty items list.
      this.items = ObjectArrayList2.EMPTY_LIST;
   }

   @Override
   public final Object dispatch(int method) {
      // Codes are shifted down by one, so request 1 returns byte 1 and request 7 returns the
      // parser; code 2 and any unknown code throw a NullPointerException through throw null.
      switch(method - 1) {
         case 0:
            return (byte)1;
         case 1:
         default:
            throw null;
         case 2:
            Object[] objects = new Object[]{"", "", "", EntryMessage.class, ""};
            return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
         case 3:
            return new ProtoDataMessage();
         case 4:
            return new DefaultFactory(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         case 6:
            MessageParser parser = PARSER;
            if (parser == null) {
               // Double-checked locking on the class: the volatile field is read again inside the
               // lock, so only one LazyParser is ever stored.
               synchronized(ProtoDataMessage.class) {
                  parser = PARSER;
                  if (parser == null) {
                     parser = new LazyParser(DEFAULT_INSTANCE);
                     PARSER = parser;
                  }
               }
            }

            return parser;
      }
   }

   public final String getText() {
      return this.text;
   }
}
