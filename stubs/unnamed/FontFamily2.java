package unnamed;

// Stand-in for renamed library internals (unidentified library) used by VariantHolder and by stand-ins FontFamilyParser, ResourceFontLoader; members as their callers use them.
public class FontFamily2 {
}
