package unnamed;

// Stand-in for renamed library internals (gson) used by AtomicHelperBase and by stand-ins JsonMapper; members as their callers use them.
public class JsonDecoder {
    public Object decode(String json, TypeRef type) {
        try {
            return type.type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
