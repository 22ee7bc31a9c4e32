package unnamed;

import android.view.View;
import android.widget.AdapterView;

/**
 * The height of a new puzzle is chosen freely (the width picker links the height, not the other
 * way round).
 */
public final class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
