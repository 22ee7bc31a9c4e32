package unnamed;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * The input filter of user names: at most 32 characters, ASCII letters and digits and the
 * punctuation HermeticOverrides.isValidUsername accepts. Moved here from the UApp version's AccountFlow (its
 * nested UsernameFilter), which now uses this one.
 */
public final class UsernameFilter implements InputFilter {
	private static final int USERNAME_MAX_LENGTH = 32;

	@Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
    	// remaining is the length left after removing the replaced range. If it is already at
    	// the 32 limit, every insertion is rejected.
    	final int remaining = dest.length() - (dend - dstart);
    	if (remaining >= USERNAME_MAX_LENGTH) {
    		return "";
    	}
    	
    	boolean valid = true;
    	// Cut the insertion so the total stays at 32. Example: 30 characters kept and 5 pasted
    	// leaves end at start + 2. Then only the first 2 characters are checked and kept.
    	if ((end - start) + remaining > USERNAME_MAX_LENGTH) {
    		valid = false;
    		end = start + USERNAME_MAX_LENGTH - remaining;
    	}
    	
    	final StringBuilder builder = new StringBuilder();
        for (int i = start; i < end; i++) {
            final char c = source.charAt(i);
            if ((c >= 'A' && c <= 'Z') || 
            	(c >= 'a' && c <= 'z') || 
            	(c >= '0' && c <= '9') || 
            	" _-+&?!():,.'\"".indexOf(c) > -1) {
                builder.append(c);
            } else {
            	valid = false;
            }
        }
        
        // Returning null accepts the source unchanged. This happens only when nothing was cut
        // or dropped.
        if (valid) {
            return null;
        }

        if (source instanceof Spanned) {
            final SpannableString sp = new SpannableString(builder);
            TextUtils.copySpansFrom((Spanned)source, start, builder.length(), null, sp, 0);
            return sp;
        }
        
        return builder;
    }
}
