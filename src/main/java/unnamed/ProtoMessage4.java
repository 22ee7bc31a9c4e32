/*
 * Lite message type whose single default instance is registered with LiteMessageBase when the
 * class loads.
 */
package unnamed;

public final class ProtoMessage4 extends LiteMessageBase {

  private static final ProtoMessage4 zzb = new ProtoMessage4();
  private int zzd;
  private MessageField zze;
  private MessageList zzf;
  private int zzg;

  static {
    LiteMessageBase.registerDefault(ProtoMessage4.class, zzb);
  }

  // The argument selects which message operation to perform.
  @Override
  public final Object handleMethod(int method) {
    // method - 1 picks the operation: 1 returns the flag byte 1, 3 schema info built on the
    // default instance, 4 a new empty message, 5 a builder, 6 the default instance; any other
    // value throws NullPointerException.
    switch (method - 1) {
      case 0:
        return (byte) 1;
      case 2:
        Object[] objects = {"", "", "", EnumVerifiers.DEFAULT, ""};
        return new MessageSchemaInfo(
            zzb,
            "",
            objects);
      case 3:
        return new ProtoMessage4();
      case 4:
        return new ProtoMessage4Builder(zzb);
      case 5:
        return zzb;
      default:
        throw null;
    }
  }
}
