package unnamed;

import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.View;

// Stand-in for renamed library internals (unidentified library) used by DelegatingHolder; members as their callers use them.
public class m60 implements KeyListener {
    public m60() {
    }

    public m60(KeyListener p0) {
    }

    public void clearMetaKeyState(View p0, Editable p1, int p2) {
    }

    public int getInputType() {
        return 0;
    }

    public boolean onKeyDown(View p0, Editable p1, int p2, KeyEvent p3) {
        return false;
    }

    public boolean onKeyOther(View p0, Editable p1, KeyEvent p2) {
        return false;
    }

    public boolean onKeyUp(View p0, Editable p1, int p2, KeyEvent p3) {
        return false;
    }
}
