/*
 * Each animation frame interpolates the main content's vertical translation and the shortcut
 * holder's height between their start and end values, using the animator's current value as the
 * fraction.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class SlideAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final GuildScreen screen;
    public final int fromTranslation;
    public final int toTranslation;
    public final int fromHeight;
    public final int toHeight;

    public SlideAnimationUpdater(GuildScreen guildScreen, int i, int i2, int i3, int i4) {
        this.screen = guildScreen;
        this.fromTranslation = i;
        this.toTranslation = i2;
        this.fromHeight = i3;
        this.toHeight = i4;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animated value must be a Float, as ValueAnimator.ofFloat produces; any other type
        // fails the cast.
        Float f = (Float) valueAnimator.getAnimatedValue();
        float fLerp = CommonUtils.lerp(this.fromTranslation, this.toTranslation, f.floatValue());
        GuildScreen guildScreen = this.screen;
        guildScreen.mainContent.setTranslationY(fLerp);
        // Height is truncated to int, and requestLayout applies the changed params on every frame.
        int iLerp = (int) CommonUtils.lerp(this.fromHeight, this.toHeight, f.floatValue());
        guildScreen.shortcutHolder.getLayoutParams().height = iLerp;
        guildScreen.shortcutHolder.requestLayout();
    }
}
