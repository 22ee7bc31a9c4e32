package unnamed;

// Stand-in for renamed library internals (androidx-webkit) that the first commit lacks; used by VariantHolder; members as their callers use them.
public interface StartUpResult {
    Long getMaxTimePerTaskInUiThreadMillis();

    Long getTotalTimeInUiThreadMillis();
}
