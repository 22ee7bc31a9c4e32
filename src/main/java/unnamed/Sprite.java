/*
 * Holds a sprite's definition as public fields: the kind, size, solid and immutable values given
 * to the constructor, and many display flags and image ids set afterwards. Several mutators also
 * set modified, and updateCacheable reads that flag together with most others to decide whether
 * the sprite may be cached. Because updateCacheable only ever sets cacheable to true and nothing
 * here clears it, it belongs after all configuration calls; later changes leave the flag as it
 * was.
 */
package unnamed;

/**
 * A sprite definition with visual properties.
 */
public class Sprite {

    /**
     * Kind values that updateCacheable treats as never cacheable, alongside SOLID and MINION.
     */
    public static final int HEAVY = 28;

    public static final int SOLID = 29;

    public static final int MINION = 88;

    public final int kind;

    public int size;

    public boolean solid;

    public final boolean immutable;

    public boolean visible;

    public int width;

    public int height;

    public int depth;

    public boolean enabled;

    public boolean filled;

    public boolean grouped;

    public int gap;

    public boolean gapCentered;

    public boolean bordered;

    public boolean shadowed;

    public int rotation;

    public int offsetX;

    public int offsetY;

    /**
     * Defaults to 0.9 until withOpacity replaces it.
     */
    public float opacity = 0.9f;

    public boolean dirty;

    public int padding;

    public boolean clipped;

    public boolean wrapped;

    public boolean animated;

    /**
     * Stored as bytes, so setTileSize narrows its ints; for example 200 becomes -56, which hasTile
     * still counts as a tile since it is nonzero.
     */
    public byte tileWidth;

    public byte tileHeight;

    public boolean locked;

    public boolean hidden;

    public int tintR;

    public int tintG;

    public int tintB;

    public int zOrder;

    public boolean cacheable;

    public boolean pinned;

    public boolean modified;

    public boolean centered;

    public boolean sized;

    public boolean reversed;

    public int strokeWidth;

    public boolean looped;

    public boolean finished;

    public boolean reset;

    public boolean flipped;

    public boolean softEdged;

    public boolean smooth;

    public boolean rounded;

    public boolean flat;

    public boolean stacked;

    public boolean fading;

    public int angle;

    public int speed;

    public BuildingIcons effect;

    public int spin;

    public int twist;

    /** Image drawn for the kind; the others are alternates for states and positions. */
    public int imageId;
    public int placedImageId;
    public int emptyImageId;
    public int nearImageId;
    public int overlayImageId;
    public int underlayImageId;
    public int altIcon;
    public int overlayIcon;
    public int wallAltIcon;
    public int wallAltOverlay;
    public int frame;
    public int altFrame;
    public int animType;
    public int badgeOffset;
    public int nearRange;
    public int heightMirrored;
    public int particleType;
    public int particleOffsetX;
    public int particleOffsetY;
    public int level;
    public float scale = 1.0f;
    public boolean interactive;
    public boolean lootable;
    public boolean actsOnTouch;
    public boolean blockedInCombat;
    public boolean castsShadow;
    public boolean emptyCastsShadow;
    public boolean flying;
    public boolean hasLight;
    public boolean invisible;
    public boolean isContainer;
    public boolean isOpenable;
    public boolean isPushable;
    public boolean isUsable;
    public boolean lungesFar;
    public boolean noOverlay;
    public boolean onlyWhenLoose;
    public boolean opensAlt;
    public boolean reflectOnlyLoose;
    public boolean reflects;
    public boolean reflectsOverlay;
    public boolean regionSwap;
    public boolean showsItem;
    public boolean useAltFrame;
    public boolean wallMounted;

    /**
     * Starts at 1.0, the only zoom that updateCacheable accepts; the test is an exact float
     * comparison.
     */
    public float zoom = 1.0f;

    public Sprite(int kind, int size, boolean solid, boolean immutable) {
        this.kind = kind;
        this.size = size;
        this.solid = solid;
        this.immutable = immutable;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setGap(int gap, boolean gapCentered) {
        this.gap = gap;
        this.gapCentered = gapCentered;
    }

    public final void setDepth(int depth, boolean centered, boolean enabled) {
        this.depth = depth;
        this.centered = centered;
        this.enabled = enabled;
    }

    /**
     * Returns this so calls can be chained; withSpeed, withEffect, withTint and withAngle follow
     * the same pattern.
     */
    public Sprite withOpacity(float opacity) {
        this.opacity = opacity;
        return this;
    }

    public final void markDirty() {
        dirty = true;
    }

    public final void markFlat() {
        flat = true;
    }

    public final void markRounded() {
        rounded = true;
    }

    public final void setTileSize(int w, int h) {
        // Ignores zero or negative sizes and the 1 by 1 size, so both leave the tile at 0 and
        // hasTile false; setTileSize(2, 1) stores 2 and 1.
        if (w > 0 && h > 0 && (w != 1 || h != 1)) {
            tileWidth = (byte) w;
            tileHeight = (byte) h;
        }
    }

    public final void markLooped() {
        // Setting modified here, as in the other state markers, stops updateCacheable from marking
        // the sprite cacheable.
        modified = true;
        looped = true;
    }

    public final void markFinished() {
        // Sets looped as well as finished, so isLooped reports false afterwards while looped stays
        // true.
        modified = true;
        looped = true;
        finished = true;
    }

    public final void markFilled() {
        filled = true;
    }

    public final void markBordered() {
        bordered = true;
    }

    public final void setStrokeWidth(int strokeWidth) {
        modified = true;
        sized = true;
        this.strokeWidth = strokeWidth;
    }

    public final void markReversed() {
        reversed = true;
    }

    public final void markShadowed() {
        shadowed = true;
    }

    public Sprite withSpeed(int speed) {
        this.speed = speed;
        return this;
    }

    public Sprite withEffect(BuildingIcons effect) {
        this.effect = effect;
        return this;
    }

    public Sprite withTint(int tintR, int tintG, int tintB) {
        this.tintR = tintR;
        this.tintG = tintG;
        this.tintB = tintB;
        return this;
    }

    public final void markReset() {
        modified = true;
        reset = true;
    }

    public final void setSpeedReset(int speed) {
        modified = true;
        reset = true;
        this.speed = speed;
    }

    public final void setSoftEdged(boolean softEdged) {
        modified = true;
        // softEdged becomes true whatever the argument; the argument only decides smooth.
        this.softEdged = true;
        this.smooth = softEdged;
    }

    public final void pin() {
        pinned = true;
    }

    public final boolean hasTile() {
        // Only the width is tested; setTileSize writes both in the same call.
        return tileWidth != 0;
    }

    /** Animated kinds move by themselves. */
    public final boolean isMoving() {
        return animated;
    }

    /** Objects other than fixed ones can be taken off the map. */
    public final boolean isRemovable() {
        // True only when neither locked nor solid, so lock() alone makes this return false.
        return !locked && !solid;
    }

    public final boolean isLooped() {
        // A finished sprite is no longer looped, even though markFinished leaves looped set.
        return looped && !finished;
    }

    public final void lock() {
        locked = true;
    }

    public final void markStacked() {
        stacked = true;
    }

    public final void setAngle(int speed) {
        // The argument goes to speed through setSpeedReset, which also sets modified and reset;
        // angle itself is untouched and flipped is set.
        setSpeedReset(speed);
        flipped = true;
    }

    public final void markModified() {
        modified = true;
    }

    public final void markFading() {
        modified = true;
        fading = true;
    }

    public Sprite withAngle(int angle) {
        this.angle = angle;
        return this;
    }

    public final void updateCacheable() {
        // Any set state marker, a nonzero tintR, width, height, depth, spin or angle, one of the
        // three special kinds, an instance of Breed or a zoom other than 1.0 keeps cacheable as it
        // was; tintG and tintB are not checked.
        if (!(this instanceof Breed) && !modified && !pinned && !sized && !looped && !finished && !reset && !softEdged && !fading && !solid && !locked && tintR == 0 && width == 0 && height == 0 && depth == 0 && spin == 0 && angle == 0 && kind != HEAVY && kind != SOLID && kind != MINION && zoom == 1.0f) {
            cacheable = true;
        }
    }
}
