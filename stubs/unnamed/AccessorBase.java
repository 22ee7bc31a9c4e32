package unnamed;

// Stand-in for renamed library internals (unidentified) that the first commit lacks; used by PairHolder, VariantHolder; members as their callers use them.
public class AccessorBase {
}
