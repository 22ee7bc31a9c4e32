/*
 * ResourceSlot variant identified by the key "exprm", adding setters for the inherited handler and
 * phase fields.
 */
package unnamed;

public final class MainSlot extends ResourceSlot {
    @Override
    public final ResourceSlot copyWith(SlotHandler headerRequest) {
        throw null;
    }

    @Override
    public final String getKey() {
        return "exprm";
    }

    public final void setHandler(SlotHandler newHandler) {
        handler = newHandler;
    }

    /**
     * Marks the slot as needing a refresh and restarts its progress at zero.
     */
    public final void reset() {
        needsRefresh = true;
        progress = 0;
    }

    public final void setPhaseThree() {
        phase = 3;
    }

    public MainSlot(int priority, int implId, int siteId, int exitId, int spot, boolean flagsSet) {
        super(priority, implId, siteId, exitId, spot, flagsSet);
    }
}
