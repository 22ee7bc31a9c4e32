package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimeno.jcross.ProgrBarRRect;
import com.mimeno.jcross.ProgrBarrel;

/** The views of one building row of the office, and the state and icon it was last built for. */
public final class ProductRowHolder {
    public int lastState;
    public int lastBuff;
    public LinearLayout productsHolder;
    public TextView prodCountView;
    public ProgrBarRRect progressBar;
    public TextView timeRemainView;
    public TextView subtaskView;
    public View collectButton;
    public View cancelButton;
    public ProgrBarrel buffBarrel;
}
