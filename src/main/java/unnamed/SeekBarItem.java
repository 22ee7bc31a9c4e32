package unnamed;

import android.content.Context;
import android.widget.SeekBar;

/**
 * One row of the settings screen (BasePrefsActivity), read from res/xml/prefs.xml: key is the
 * title shown, title the summary, subtitle the preference key, id the icon, listener the click
 * action, action the change action, owner the enclosing category, hint the slider's preference key.
 */
public class SeekBarItem
{
    public String key;
    public String title;
    public String subtitle;
    public int id;
    public Runnable listener;
    public Runnable action;
    public PreferenceCategory owner;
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
    
    public void onBind(final Context screen, final String s) {
    }
    
    public void onSelected() {
    }
    
    public void onUnbind(final Context screen, final String s) {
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
