/*
 * Produces a Bundle from one of two source types chosen by kind: 0 goes through vp.b, any other
 * value through in1.a.
 */
package unnamed;

import android.os.Bundle;

public final class BundleSource implements mn1 {
	public final int kind;
	public final Object source;

	public BundleSource(int kind, Object source) {
		this.kind = kind;
		this.source = source;
	}
	
    @Override
    public final Bundle a() {
    	// source must match kind, or the cast throws ClassCastException.
    	switch (kind) {
    	case 0:
    		return vp.b((vp) source);
    	default:
    		return in1.a((in1) source);
    	}
    }
}
