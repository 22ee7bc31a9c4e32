/*
 * Protobuf-lite message with one string field, name, tracked by presence bit 1. The name defaults
 * to the empty string rather than null. dynamicMethod hands out a default instance and a builder
 * but has no parser case.
 */
package unnamed;

public final class NameMessage extends GeneratedMessage {
   private static final NameMessage DEFAULT_INSTANCE = new NameMessage();
   private int bitField;
   private String name;


   public NameMessage() {
      this.name = "";
   }

   public static ProtoBuilderMessage newBuilder() {
      return (ProtoBuilderMessage)DEFAULT_INSTANCE.createBuilder();
   }

   public static void clearName(NameMessage message) {
      // Clears only the presence bit and restores the default empty name.
      message.bitField &= ~1;
      message.name = "";
   }

   // Dispatches the generated-message operations by their index.
   @Override
   public final Object dynamicMethod(int method) {
      switch(method - 1) {
      case 0:
         return Byte.valueOf((byte)1);
      case 2:
         Object[] objects = new Object[]{"", ""};
         NameMessage defaultInstance = DEFAULT_INSTANCE;
         return new ProtoMessageInfo(defaultInstance, "", objects);
      case 3:
         return new NameMessage();
      case 4:
         return new ProtoBuilderMessage(DEFAULT_INSTANCE);
      case 5:
         return DEFAULT_INSTANCE;
      default:
         // Indices without a case, such as 2 or 7, throw NullPointerException.
         throw null;
      }
   }

   static {
      GeneratedMessage.registerDefaultInstance(NameMessage.class, DEFAULT_INSTANCE);
   }
}
