/*
 * Static forwarders to TextView for break strategy, hyphenation frequency, and the
 * compound-drawable tint list and mode. Each getter returns the view's current value and each
 * setter hands its argument on unchanged, so a getter's result can be passed back to the matching
 * setter.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.TextView;

public abstract class TextViewApiHelper
{
    public static int getBreakStrategy(TextView textView)
    {
        return textView.getBreakStrategy();
    }

    public static ColorStateList getCompoundDrawableTintList(TextView textView)
    {
        return textView.getCompoundDrawableTintList();
    }

    public static PorterDuff.Mode getCompoundDrawableTintMode(TextView textView)
    {
        return textView.getCompoundDrawableTintMode();
    }

    public static int getHyphenationFrequency(TextView textView)
    {
        return textView.getHyphenationFrequency();
    }

    public static void setBreakStrategy(TextView textView, int breakStrategy)
    {
        textView.setBreakStrategy(breakStrategy);
    }

    public static void setCompoundDrawableTintList(TextView textView, ColorStateList tintList)
    {
        textView.setCompoundDrawableTintList(tintList);
    }

    public static void setCompoundDrawableTintMode(TextView textView, PorterDuff.Mode tintMode)
    {
        textView.setCompoundDrawableTintMode(tintMode);
    }

    public static void setHyphenationFrequency(TextView textView, int hyphenationFrequency)
    {
        textView.setHyphenationFrequency(hyphenationFrequency);
    }

}
