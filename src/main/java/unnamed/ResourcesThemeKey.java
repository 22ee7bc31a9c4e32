/*
 * Value key pairing a Resources with a Theme. Keys are equal when their classes match, the
 * resources are equal, and the themes are equal or both null. hashCode combines the same two
 * fields, so it agrees with equals.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Objects;

public final class ResourcesThemeKey {

  public final Resources resources;
  public final Resources.Theme theme;

  /**
   * @param resources the Resources instance
   * @param theme     the Theme instance
   */
  public ResourcesThemeKey(Resources resources, Resources.Theme theme) {
    this.resources = resources;
    this.theme = theme;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || ResourcesThemeKey.class != o.getClass()) {
      return false;
    }
    ResourcesThemeKey that = (ResourcesThemeKey) o;
    // resources is dereferenced directly and must be non-null; theme may be null on either side.
    return this.resources.equals(that.resources)
            && Objects.equals(this.theme, that.theme);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(this.resources, this.theme);
  }
}
