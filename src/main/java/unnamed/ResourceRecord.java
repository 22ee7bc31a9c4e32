/*
 * Protobuf-lite message holding a quantity and four strings: name, title, description and label.
 * All four strings default to empty rather than null. Only quantity and label have getters here,
 * and the runtime fills the fields through the message info and parser that dynamicMethod hands
 * out. The parser is created once, lazily, under a class lock.
 */
package unnamed;

public final class ResourceRecord extends ProtoBase {
   private static volatile MessageParser parser;
   private static final ResourceRecord DEFAULT_INSTANCE = new ResourceRecord();
   private int bitField;
   private int quantity;
   private String name;
   private String title;
   private String description;
   private String label;


   public ResourceRecord() {
      this.name = "";
      this.title = "";
      this.description = "";
      this.label = "";
   }

   /**
    * Returns the single registered default instance, whose strings are empty and whose quantity is
    * 0.
    */
   public static ResourceRecord getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   // Dispatches the generated-message operations by their index.
   @Override
   public final Object dynamicMethod(int method) {
      switch(method - 1) {
      case 0:
         return Byte.valueOf((byte)1);
      case 2:
         Object[] objects = new Object[]{"", "", "", "", "", ""};
         ResourceRecord defaultInstance = DEFAULT_INSTANCE;
         return new RawMessageInfo(defaultInstance, "", objects);
      case 3:
         return new ResourceRecord();
      case 4:
         return new DefaultFactory(DEFAULT_INSTANCE);
      case 5:
         return DEFAULT_INSTANCE;
      case 6:
         MessageParser messageparser = parser;
         if(messageparser == null) {
            // Double-checked locking on the volatile field keeps the parser single even when first
            // calls run concurrently.
            synchronized(ResourceRecord.class) {
               messageparser = parser;
               if(messageparser == null) {
                  messageparser = new LazyParser(DEFAULT_INSTANCE);
                  parser = messageparser;
               }
            }

            return messageparser;
         } else {
            return messageparser;
         }
      default:
         // Indices without a case throw NullPointerException.
         throw null;
      }
   }

   public final int getQuantity() {
      return this.quantity;
   }

   public final String getLabel() {
      return this.label;
   }

   static {
      ProtoBase.registerDefaultInstance(ResourceRecord.class, DEFAULT_INSTANCE);
   }
}
