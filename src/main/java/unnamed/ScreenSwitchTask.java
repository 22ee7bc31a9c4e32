package unnamed;

import com.mimeno.views.RealViewSwitcher;

/**
 * Posted by a {@link RealViewSwitcher} to tell its listener's guild screen about a snap: kind 0
 * when the snap starts (the target screen's mosaic is filled in, and the arrows follow it), kind 1 when it has finished (the
 * screens are rotated so the shown mosaic stays in the middle).
 */
public class ScreenSwitchTask implements Runnable {
    final RealViewSwitcher switcher;
    final int kind;

    public ScreenSwitchTask(RealViewSwitcher switcher, int kind) {
        this.switcher = switcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        OnScreenSwitchListener l = switcher.onScreenSwitchListener;
        if (!(l instanceof MultiRoleAdapter) || !(((MultiRoleAdapter) l).object instanceof GuildScreen)) {
            return;
        }
        GuildScreen screen = (GuildScreen) ((MultiRoleAdapter) l).object;
        if (kind == 0) {
            int target = switcher.pendingScreen != -1 ? switcher.pendingScreen : switcher.getCurrentScreen();
            screen.updateMosaicItem(target);
        } else {
            screen.onMosaicSwitched(switcher.getCurrentScreen());
        }
    }
}
