package unnamed;

/**
 * The guild's unlock dialog as ClickActionListener and DismissActionListener 6 use it: its activity, layout and dialog,
 * the guild screen that owns it, the entry (MenuItem2) to unlock and what runs after the unlock.
 */
public final class PurchaseTask {
    public Object activity;
    public Object layout;
    public Object dialog;
    public Object owner;
    public Object entry;
    public Object callback;
}
