package unnamed;

/** One run of arrow marks queued by CrosswordRenderer.drawCellCode and drawn by drawToggleIcon. */
public final class ButtonState {
    /** The cell at the run's far end. */
    public int column;
    public int row;
    public int length;
    public int color;
    public boolean vertical;
    /** The run points left or up. */
    public boolean reversed;
    /** The run continues from a cell outside the drawn area, so its stem reaches the cell edge. */
    public boolean fullLength;
    public boolean hasHead;
}
