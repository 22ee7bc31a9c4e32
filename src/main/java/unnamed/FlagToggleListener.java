/*
 * Click handler for five toggle views in the avatar editor. It turns their selected states into
 * flag bits, merges in the editor's base flags, stores the result in a shared AtomicInteger and
 * redraws the avatar preview.
 */
package unnamed;

import android.view.View;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.MA;

import java.util.concurrent.atomic.AtomicInteger;

public final class FlagToggleListener implements View.OnClickListener {
   public  final AvatarEditor owner;
   public  final View flagViewOne;
   public  final View flagViewTwo;
   public  final View flagViewThree;
   public  final View flagViewFour;
   public  final View flagViewFive;
   public  final AtomicInteger flagsValue;
   public  final AvaView avaView;

    public FlagToggleListener(AvatarEditor owner, View flagViewOne, View flagViewTwo, View flagViewThree, View flagViewFour, View flagViewFive, AtomicInteger flagsValue, AvaView avaView) {
        this.owner = owner;
        this.flagViewOne = flagViewOne;
        this.flagViewTwo = flagViewTwo;
        this.flagViewThree = flagViewThree;
        this.flagViewFour = flagViewFour;
        this.flagViewFive = flagViewFive;
        this.flagsValue = flagsValue;
        this.avaView = avaView;
    }

	@Override
	public final void onClick(View view) {
		
		// The clicked view is toggled first so its new state counts when the mask is rebuilt.
		view.setSelected(!view.isSelected());
		
		int bit;
		// Views one to five map to bits 24 to 28; for example, views one and three selected give
		// 0x5000000 before the base flags are merged in.
		if (flagViewOne.isSelected()) {
			bit = 0x1000000;
		} else {
			bit = 0;
		}
		if (flagViewTwo.isSelected()) {
			bit |= 0x2000000;
		}
		if (flagViewThree.isSelected()) {
			bit |= 0x4000000;
		}
		if (flagViewFour.isSelected()) {
			bit |= 0x8000000;
		}
		if (flagViewFive.isSelected()) {
			bit |= 0x10000000;
		}
		// The editor's base flags are added unchanged, so the toggles can only set bits, never
		// clear base bits.
		bit |= owner.baseFlags;
		flagsValue.set(bit);
		
		// The editor's host must be an MA activity, because it is cast before the avatar is
		// redrawn.
		MA activity = (MA) owner.host;
		avaView.showAvatar(activity, bit, null);
	}
}
