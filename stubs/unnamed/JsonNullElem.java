package unnamed;

// Stand-in for renamed library internals (gson) that the mixed classes reach; members as their callers use them.
public class JsonNullElem extends JsonElem {
}
