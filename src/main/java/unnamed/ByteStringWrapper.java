/*
 * Holds a shaded protobuf byte string through BaseKeyHolder, returning the inherited wrapped value
 * and cloning through copyInstance.
 */
package unnamed;

public final class ByteStringWrapper extends BaseKeyHolder implements Cloneable2 {

	@Override
	public com.google.crypto.tink.shaded.protobuf.e getByteString() {
		return wrapped;
	}

	@Override
	public Object clone() {
		return this.copyInstance();
	}

	public ByteStringWrapper(com.google.crypto.tink.shaded.protobuf.e value) {
		super(value);
	}

}
