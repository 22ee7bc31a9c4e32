/*
 * Applies the chosen category indexes to a publish profile and opens the publish dialog. When
 * updating is not allowed, it does nothing at all.
 */
package unnamed;

import java.util.ArrayList;

public final class ExtraListHandler extends SqrtTable {
    @Override
    public final void setFromList(Object prefsManager, boolean canUpdate, ArrayList values) {
        if (!canUpdate) {
            return;
        }

        PublishState profile = (PublishState) prefsManager;
        profile.custom = true;
        if (values != null && !values.isEmpty()) {
            // The first index sets tag1 and a second sets tag2. Further entries are ignored, so
            // [3, 7, 9] uses only 3 and 7.
            profile.tag1 = PuzzleLibrary.categories[((Integer) values.get(0)).intValue()].code;
            if (values.size() >= 2) {
                profile.tag2 = PuzzleLibrary.categories[((Integer) values.get(1)).intValue()].code;
            }
        }

        HermeticOverrides.showPublishDialog(profile);
    }
}
