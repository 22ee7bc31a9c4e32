/*
 * Holds a GURLUtils.Natives instance field and one static pendingUrls list shared by all
 * instances.
 */
package unnamed;

import java.util.ArrayList;

import org.chromium.net.GURLUtils;

public final class GurlNativesHolder {
    public GURLUtils.Natives natives;
    public static ArrayList pendingUrls;
}
