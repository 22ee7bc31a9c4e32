/*
 * Accessors for an image's Uri, height, width, drawable and aspect ratio.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public interface ImageAsset {
   Uri getUri();

   int getHeight();

   int getWidth();

   Drawable getDrawable();

   double getAspectRatio();
}
