/*
 * Returns the shared ItemSerializer instance as this type's SerialCodec.
 */
package unnamed;

public final class SerializerProvider {
    public final SerialCodec serializer() {
        return ItemSerializer.INSTANCE;
    }

}
