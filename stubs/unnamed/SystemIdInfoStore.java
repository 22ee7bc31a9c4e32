package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder; members as their callers use them.
public interface SystemIdInfoStore {
}
