package unnamed;

/**
 * Listener of a {@link com.mimeno.views.RealViewSwitcher}. The switcher only stores it and posts a
 * {@link ScreenSwitchTask} when a snap starts or ends; the one implementation is
 * MultiRoleAdapter kind 17, which carries the GuildScreen whose mosaic pager it is.
 */
public interface OnScreenSwitchListener {
}
