/*
 * Generated message with an enabled flag and four repeated-field lists, exposed through plain
 * getters. A static initializer creates and registers the default instance, and newInstanceByFlag
 * also builds the parser on its first request and shares it among threads.
 */
package unnamed;

import java.util.List;

public final class SettingsListMessage extends ProtoBase {
  private static volatile MessageParser PARSER;
  private static final SettingsListMessage DEFAULT_INSTANCE;

  private int bits_;
  private boolean enabled_;
  /**
   * All four lists start as the same shared ProtoListDefaults.EMPTY, because each initializer
   * copies the field before it.
   */
  private ProtoList listA_ = ProtoListDefaults.EMPTY;
  private ProtoList listB_ = listA_;
  private ProtoList listC_ = listB_;
  private ProtoList listD_ = listC_;

  static {
    SettingsListMessage defaultInstance = new SettingsListMessage();
    DEFAULT_INSTANCE = defaultInstance;

    ProtoBase.registerDefaultInstance(SettingsListMessage.class, defaultInstance);
  }

  public static SettingsListMessage getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  @Override
  public final Object newInstanceByFlag(int version) {
    // Requests 1 to 7 are handled; request 2 and any other value end at throw null, which raises
    // NullPointerException.
    switch (version - 1) {
      case 0:
        return Byte.valueOf((byte) 1);
      case 1:
        break;
      case 2:
        Object[] fields = {"", "", StatusMessage2.class, "", EntryMessage.class, "", ItemMessage.class, "", "", StatusMessage2.class};
        return new RawMessage(DEFAULT_INSTANCE, "", fields);
      case 3:
        return new SettingsListMessage();
      case 4:
        return new DefaultFactory(DEFAULT_INSTANCE);
      case 5:
        return DEFAULT_INSTANCE;
      case 6:
        // Double-checked locking: the volatile PARSER is read once without a lock, and only when
        // it is null is it checked again inside the class lock, so at most one LazyParser is
        // created and every thread sees the same one.
        final MessageParser existingParser = PARSER;
        if (existingParser == null) {
          MessageParser result;
          synchronized (SettingsListMessage.class) {
            MessageParser existingParserA = PARSER;
            if (existingParserA == null) {
              MessageParser created = new LazyParser(DEFAULT_INSTANCE);
              PARSER = created;
              existingParserA = created;
            }
            result = existingParserA;
          }
          return result;
        }
        return existingParser;
    }
    throw null;
  }

  /**
   * Each getter returns the stored list object itself; no copy is made here.
   */
  public final List getListA() {
      ProtoList existingList = this.listA_;
      return existingList;
  }

  public final List getListB() {
      ProtoList existingList = this.listB_;
      return existingList;
  }

  public final List getListC() {
      ProtoList existingList = this.listC_;
      return existingList;
  }

  /**
   * Bit 0 of bits_ records field presence; enabled_ is read separately by isEnabled.
   */
  public final boolean hasFlagBit() {
    return (bits_ & 1) != 0;
  }

  public final boolean isEnabled() {
    return enabled_;
  }

  public final ProtoList getListD() {
     ProtoList existingList = this.listD_;
      return existingList;
  }

}
