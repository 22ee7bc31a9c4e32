package unnamed;

// Stand-in for renamed library internals (gson) that the mixed classes reach; members as their callers use them.
public class JsonMapper {
    public Object fromJson(String json, TypeRef type) {
        return new JsonDecoder().decode(json, type);
    }
}
