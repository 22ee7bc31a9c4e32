package unnamed;

import java.util.ArrayList;

/**
 * The receiver of a multiple choice list dialog: gets the positions chosen (null when none) and
 * the object the list belongs to (ExtraListHandler: the categories of a puzzle to publish).
 * ActionClickListener3 kind 3 is the dialog's OK.
 */
public abstract class SqrtTable {
    public abstract void setFromList(Object owner, boolean canUpdate, ArrayList values);
}
