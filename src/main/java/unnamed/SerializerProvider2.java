/*
 * Hands out the one shared SerializerImpl instance on every call.
 */
package unnamed;

public final class SerializerProvider2 {
    public final Serializer serializer() {
        return SerializerImpl.INSTANCE;
    }
}
