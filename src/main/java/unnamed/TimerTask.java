package unnamed;

/**
 * A building dialog's tasks: 0 the airship count slider moved, 1 and 2 a craft row changed, 3 the
 * periodic refresh while something runs, 4 the buff barrel changed.
 */
public final class TimerTask implements Runnable {
    public final BuildingDialog dialog;
    public final int kind;

    public TimerTask(BuildingDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (dialog.closing || dialog.act == null) {
            return;
        }
        switch (kind) {
            case 0:
                BoardState.instance.airshipCount = dialog.sliderPanel.progress;
                BoardState.instance.validateAirshipCount();
                dialog.refreshAirshipSlots(false, false);
                break;
            case 4:
                dialog.refreshBuffBarrel();
                break;
            default:
                dialog.refreshAll();
                break;
        }
    }
}
