package unnamed;

import android.widget.CompoundButton;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class AgreementListener implements CompoundButton.OnCheckedChangeListener {
    public AgreementListener() {
    }

    public AgreementListener(int p0, TaskRunner p1) {
    }

    public void onCheckedChanged(CompoundButton p0, boolean p1) {
    }
}
