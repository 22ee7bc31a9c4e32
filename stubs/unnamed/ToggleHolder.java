package unnamed;

// Stand-in for a renamed AppCompat internal (ListPopupWindow): a popup's list and whether it is modal (TaskRunnable2 28).
public class ToggleHolder {
    public ListViewWidget c;
    public boolean b;
}
