/*
 * Builds a Typeface with the platform Font and FontFamily builders from three sources: font file
 * entries in resources, font infos opened by content URI, or a single resource font. The two
 * multi-font paths add every font that loads into one family and skip entries that throw
 * IOException. They then set the typeface style from the family member closest to the requested
 * style. Each path returns null when no font loads or any other exception escapes.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public final class FontTypefaceFactory extends TypefaceFactoryBase {
   /**
    * Scans the family in order and keeps the first font with the smallest distance, so ties go to
    * the lower index. For example, style 3 targets weight 700 italic: a 400 upright font scores
    * 3+2 = 5, and a 700 italic font scores 0.
    */
   public static Font findClosestFont(FontFamily family, int style) {
      // bit 0 requests bold, bit 1 requests italic
      FontStyle target = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
      // Index 0 always exists here, because each family is built from a builder that was given at
      // least one font.
      Font closest = family.getFont(0);
      int bestDistance = styleDistance(target, closest.getStyle());
      for (int index = 1; index < family.getSize(); index++) {
         Font candidate = family.getFont(index);
         int distance = styleDistance(target, candidate.getStyle());
         if (distance < bestDistance) {
            closest = candidate;
            bestDistance = distance;
         }
      }
      return closest;
   }

   /**
    * Counts the weight gap in steps of 100 and adds 2 when the slants differ. For example, 400
    * versus 700 with the same slant scores 3, so a slant mismatch weighs as much as a 200 weight
    * gap.
    */
   public static int styleDistance(FontStyle style1, FontStyle style2) {
      return Math.abs(style1.getWeight() - style2.getWeight()) / 100 + (style1.getSlant() == style2.getSlant() ? 0 : 2);
   }

   @Override
   public final Typeface createFromFontFamilyFiles(Context context, FontFamilyEntry family, Resources resources, int style) {
      Typeface typeface = null;

      try {
         FontFileEntry[] entries = family.entries;
         int count = entries.length;
         FontFamily.Builder builder = null;

         for (int index = 0; index < count; index++) {
            FontFileEntry entry = entries[index];

            try {
               Font font = new Font.Builder(resources, entry.resourceId).setWeight(entry.weight).setSlant(entry.italic ? 1 : 0).setTtcIndex(entry.ttcIndex).setFontVariationSettings(entry.variationSettings).build();
               // The first font that loads seeds the family builder; later fonts are added to it.
               if (builder == null) {
                  builder = new FontFamily.Builder(font);
               } else {
                  builder.addFont(font);
               }
            } catch (IOException e) {
            }
         }

         // The builder is still null when every entry failed to load, and then null is returned.
         if (builder != null) {
            FontFamily fontFamily = builder.build();
            typeface = new Typeface.CustomFallbackBuilder(fontFamily).setStyle(findClosestFont(fontFamily, style).getStyle()).build();
         }
      } catch (Exception e) {
      }

      return typeface;
   }

   @Override
   public final Typeface createFromFontInfo(Context context, FontInfo[] files, int style) {
      ContentResolver contentResolver = context.getContentResolver();

      try {
         int count = files.length;
         FontFamily.Builder builder = null;

         for (int index = 0; index < count; index++) {
            FontInfo info = files[index];

            // Each descriptor is opened read-only and closed by try-with-resources after its Font
            // is built. A null descriptor skips the entry.
            try (ParcelFileDescriptor fd = contentResolver.openFileDescriptor(info.uri, "r", null)) {
               if (fd == null) {
                  continue;
               }

               Font font = new Font.Builder(fd).setWeight(info.weight).setSlant(info.italic ? 1 : 0).setTtcIndex(info.ttcIndex).build();
               if (builder == null) {
                  builder = new FontFamily.Builder(font);
               } else {
                  builder.addFont(font);
               }
            } catch (IOException e) {
            }
         }

         if (builder != null) {
            FontFamily fontFamily = builder.build();
            return new Typeface.CustomFallbackBuilder(fontFamily).setStyle(findClosestFont(fontFamily, style).getStyle()).build();
         }
      } catch (Exception e) {
      }

      return null;
   }

   @Override
   public final Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
      try {
         Font font = new Font.Builder(resources, id).build();
         FontFamily fontFamily = new FontFamily.Builder(font).build();
         // This path takes its style from the single font itself.
         return new Typeface.CustomFallbackBuilder(fontFamily).setStyle(font.getStyle()).build();
      } catch (Exception e) {
         return null;
      }
   }
}
