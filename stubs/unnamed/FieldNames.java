package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by FeatureOperation, MainDispatcher, ProtoMessageConfig, PurchaseManager, PuzzleSettingsMessage; members as their callers use them.
public class FieldNames {
}
