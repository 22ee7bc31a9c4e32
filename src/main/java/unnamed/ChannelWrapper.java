/*
 * Final builder type that only hands its message to the BuilderBase constructor.
 */
package unnamed;

public final class ChannelWrapper extends BuilderBase {
   public ChannelWrapper(GeneratedMessage message) {
      super(message);
   }
}
