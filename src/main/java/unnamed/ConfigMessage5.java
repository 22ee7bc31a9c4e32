/*
 * One default instance, created and registered with ProtoMessage when the class loads, backs
 * everything dynamicMethod returns.
 */
package unnamed;

public final class ConfigMessage5 extends ProtoMessage {
   private static final ConfigMessage5 DEFAULT_INSTANCE;
   // fields are accessed reflectively through the message info
   private int bitField0_;
   private int mode_;
   private ConfigPart config_;
   private ConfigDetails details_;

   static {
      DEFAULT_INSTANCE = new ConfigMessage5();
      ProtoMessage.register(ConfigMessage5.class, DEFAULT_INSTANCE);
   }

   @Override
   public final Object dynamicMethod(int method) {
      // Request 1 returns the byte 1, 3 the message info, 4 a new message, 5 a wrapper of the
      // default and 6 the default itself. Request 2 or any other value throws
      // NullPointerException.
      switch(method - 1) {
         case 0:
            return (byte)1;
         case 2:
            return new RawMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", EmptyString.INSTANCE, "", ""});
         case 3:
            return new ConfigMessage5();
         case 4:
            return new ForwardingWrapper(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            throw null;
      }
   }
}
