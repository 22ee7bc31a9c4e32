package unnamed;

// Stand-in for renamed library internals (gson) that the first commit lacks; used by SpanTextUtils; members as their callers use them.
public class JsonNullElem extends JsonElem {
}
