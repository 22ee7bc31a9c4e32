package unnamed;

import android.widget.SeekBar;

public class SeekBarItem
{
    public String key;
    public String title;
    public String subtitle;
    public int id;
    public ItemListener listener;
    public Runnable action;
    public SequentialExecutorWorker owner;
    public String hint;
    public int minValue;
    public int maxValue;
    public int stepValue;
    public int currentValue;
    public String unit;
    public boolean enabled;
    public SeekBar.OnSeekBarChangeListener seekListener;
    
    /**
     * Items start enabled; the bind, select, unbind and value hooks do nothing unless overridden.
     */
    public SeekBarItem() {
        this.enabled = true;
    }
    
    public void onBind(final SettingsScreen screen, final String s) {
    }
    
    public void onSelected() {
    }
    
    public void onUnbind(final SettingsScreen screen, final String s) {
    }
    
    public void onValueChanged(final String s) {
    }
    
    /**
     * The unit is added only when it is non-empty; with a null or empty unit, a value of 5 gives
     * just "5".
     */
    public final String formatCount() {
        String s = Integer.valueOf(this.currentValue).toString();
        if (!CommonUtils.isNullOrEmpty(this.unit)) {
            s = StringUtil.startBuilder(s, " ").append(this.unit).toString();
        }
        return s;
    }
    
    public String getTitle() {
        return this.title;
    }
}
