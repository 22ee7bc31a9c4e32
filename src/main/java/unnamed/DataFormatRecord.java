/*
 * Protobuf-lite message holding two enum fields, a data type and a format, each with its own
 * presence bit. Setters store a 1-based value as its 0-based number and getters map it back. For
 * example, setDataType(3) stores 2, and getDataType then returns 3. The runtime reaches the
 * default instance, builder and parser through dynamicMethod, and the static block registers the
 * default instance.
 */
package unnamed;

public final class DataFormatRecord extends ProtoBase {
  /**
   * Created lazily on first request and then shared. It is volatile so the double-checked lock
   * below publishes it fully.
   */
  private static volatile MessageParser parser;
  private static final DataFormatRecord DEFAULT_INSTANCE = new DataFormatRecord();
  private int bitField;
  private int dataType;
  private int format;

  public DataFormatRecord() {
  }

  public static DataFormatBuilder newBuilder() {
    return (DataFormatBuilder)DEFAULT_INSTANCE.createBuilder();
  }

  // Dispatches the generated-message operations by their index.
  @Override
  public final Object dynamicMethod(int method) {
    switch(method - 1) {
      case 0:
        return (byte)1;
      case 2:
        Object[] objects = new Object[]{"", "", EnumVerifiers.dataTypeVerifier, "", EnumVerifiers.formatVerifier};
        return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
      case 3:
        return new DataFormatRecord();
      case 4:
        return new DataFormatBuilder(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        MessageParser messageparser = parser;
        if(messageparser == null) {
          // Double-checked locking makes sure only one parser is created even when threads race
          // here.
          synchronized(DataFormatRecord.class) {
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
        // Any index without a case, including 2, throws NullPointerException.
        throw null;
    }
  }

  // Maps the stored enum number to its 1-based value; unknown values fall back to 1.
  public final int getDataType() {
    int result;
    switch(this.dataType) {
      case 0:
        result = 1;
        break;
      case 1:
        result = 2;
        break;
      case 2:
        result = 3;
        break;
      case 3:
        result = 4;
        break;
      case 4:
        result = 5;
        break;
      default:
        result = 0;
    }

    if(result == 0) {
      result = 1;
    }

    return result;
  }

  // Maps the stored enum number to its 1-based value; unknown values fall back to 1.
  public final int getFormat() {
    int result;
    switch(this.format) {
      case 0:
        result = 1;
        break;
      case 1:
        result = 2;
        break;
      case 2:
        result = 3;
        break;
      default:
        result = 0;
    }

    if(result == 0) {
      result = 1;
    }

    return result;
  }

  public final void setDataType(int value) {
    // Stores the 0-based number and sets presence bit 1.
    this.dataType = value - 1;
    this.bitField |= 1;
  }

  public final void setFormat(int value) {
    // Stores the 0-based number and sets presence bit 2.
    this.format = value - 1;
    this.bitField |= 2;
  }


  static {
    // Registers the default instance so the runtime can find it by class.
    ProtoBase.registerDefaultInstance(DataFormatRecord.class, DEFAULT_INSTANCE);
  }
}
