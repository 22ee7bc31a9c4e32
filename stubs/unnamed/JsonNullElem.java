package unnamed;

// Stand-in for renamed library internals (gson) used by SpanTextUtils; members as their callers use them.
public class JsonNullElem extends JsonElem {
}
