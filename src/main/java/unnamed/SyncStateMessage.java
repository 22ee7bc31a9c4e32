/*
 * A message with six fields. Each static setter stores a value into the given message and sets
 * that field's own bit in bitField0_. One default instance, registered when the class loads, backs
 * newBuilder and the objects dynamicMethod returns.
 */
package unnamed;

public final class SyncStateMessage extends LiteProtoMessage {
   private static final SyncStateMessage DEFAULT_INSTANCE;
   // fields are accessed reflectively through the message info
   private int bitField0_;
   private int id_;
   private String title_;
   private String label_;
   private int offset_;
   private int limit_;
   private int kind_;

   static {
      DEFAULT_INSTANCE = new SyncStateMessage();
      LiteProtoMessage.register(SyncStateMessage.class, DEFAULT_INSTANCE);
   }

   /**
    * The string fields start empty rather than null.
    */
   public SyncStateMessage() {
      this.title_ = "";
      this.label_ = "";
   }

   public static void setId(SyncStateMessage message, int value) {
      // Presence bits: id 1, title 2, kind 4, label 8, limit 16, offset 32.
      message.bitField0_ |= 1;
      message.id_ = value;
   }

   public static void setTitle(SyncStateMessage message, String value) {
      // getClass throws NullPointerException for a null title before the message is touched.
      value.getClass();
      message.bitField0_ |= 2;
      message.title_ = value;
   }

   public static void setKind(SyncStateMessage message, int value) {
      // The kind is converted by ProtoHelpers.toEnumNumber before it is stored.
      message.kind_ = ProtoHelpers.toEnumNumber(value);
      message.bitField0_ |= 4;
   }

   public static void clearOffset(SyncStateMessage message) {
      message.bitField0_ |= 32;
      message.offset_ = 0;
   }

   public static void setLimit(SyncStateMessage message, int value) {
      message.bitField0_ |= 16;
      message.limit_ = value;
   }

   public static SyncStateBuilder newBuilder() {
      return (SyncStateBuilder)DEFAULT_INSTANCE.createBuilder();
   }

   @Override
   public final Object dynamicMethod(int method) {
      // Request 1 gives the byte 1, 3 the message info with KindVerifier among its objects, 4 a
      // new message, 5 a builder and 6 the default. Any other request throws NullPointerException.
      switch(method - 1) {
         case 0:
            return (byte)1;
         case 2:
            return new MessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", KindVerifier.INSTANCE, "", "", ""});
         case 3:
            return new SyncStateMessage();
         case 4:
            return new SyncStateBuilder(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            throw null;
      }
   }

   public static void setLabel(SyncStateMessage message, String value) {
      message.bitField0_ |= 8;
      message.label_ = value;
   }
}
