package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ComponentHolder, VariantHolder; members as their callers use them.
public class ApplicationHolder {
    public Object application;
}
