/*
 * Holds a Tink protobuf byte string through the key-holder base, returns the stored value
 * directly, and clones through copy().
 */
package unnamed;

public final class ByteStringHolder3 extends BaseKeyHolder implements Cloneable2{
  public ByteStringHolder3(com.google.crypto.tink.shaded.protobuf.e byteString)
  {
    super(byteString);
  }
  @Override
  public final com.google.crypto.tink.shaded.protobuf.e getByteString() {
    return value;
  }
  @Override
  public final Object clone() {
    return copy();
  }



}
