package unnamed;

// Stand-in for renamed library internals (gson) used by SpanTextUtils; members as their callers use them.
public class JsonMapper {
    public Object fromJson(String json, TypeRef type) {
        return new JsonDecoder().decode(json, type);
    }
}
