package unnamed;

/**
 * Message with private size, config, items and label fields around one shared default instance.
 * The static block creates that instance and registers it through fy3.l, and f hands out schema,
 * new instances or the default.
 */
public final class PuzzleSettingsMessage extends fy3 {
   private static final PuzzleSettingsMessage DEFAULT_INSTANCE;
   private int bits;
   private int version;
   private int width;
   private int height;
   private int depth;
   private FieldSchema config;
   private iy3 items = hy3.e;
   private String label = "";

   @Override
   public final Object f(int methodToInvoke) {
      // Dispatch on methodToInvoke minus one: 0 gives byte 1, 2 a uz3 pairing entries with
      // FieldNames verifiers, 3 a new instance, 4 a StateMessage over the default, and 5 the
      // default. Other values, including 1, throw NullPointerException.
      switch (methodToInvoke - 1) {
         case 0:
            return (byte)1;
         case 2:
            return new uz3(
               DEFAULT_INSTANCE,
               "",
               new Object[]{
                  "",
                  "",
                  "",
                  FieldNames.widthVerifier,
                  "",
                  FieldNames.heightVerifier,
                  "",
                  FieldNames.depthVerifier,
                  "",
                  FieldNames.itemsVerifier,
                  "",
                  ""
               }
            );
         case 3:
            return new PuzzleSettingsMessage();
         case 4:
            return new StateMessage(DEFAULT_INSTANCE);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            throw null;
      }
   }

   static {
      PuzzleSettingsMessage defaultInstance = new PuzzleSettingsMessage();
      DEFAULT_INSTANCE = defaultInstance;
      fy3.l(PuzzleSettingsMessage.class, defaultInstance);
   }
}
