/*
 * Builds a panel with typewriter text, an optional icon, a progress indicator and buttons, and
 * attaches it to a caller-supplied RelativeLayout instead of a window. Callers construct it, set
 * fields such as gravity, margins, icon and showProgress, and add buttons. They then call show,
 * which reads those fields once to build layout parameters and attach the panel. animateSlide
 * slides the attached panel in or out, and dismiss detaches it, clears parent and notifies the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.ShimmerButton;
import com.mimeno.views.ShimmerImageView;
import com.mimeno.views.TypeWriteTextView;

public class BottomDialog implements DialogInterface {
    public final TypeWriteTextView textView;
    public final Context context;
    /**
     * Vertical placement read by show: 1 docks at the bottom, -1 at the top, and any other value
     * centres vertically.
     */
    public int gravity = 1;
    public final LinearLayout container;
    public Drawable icon;
    public ImageView iconView;
    /**
     * When true the icon becomes its own ImageView beside the text; otherwise it is the text
     * view's left compound drawable.
     */
    public boolean iconAsImage;
    /**
     * Icon size in pixels; 0 means the drawable's intrinsic size is used for that side.
     */
    public int iconHeight;
    public int iconWidth;
    /**
     * Used as the bottom margin when gravity is 1 and as the top margin when gravity is -1;
     * ignored when centred.
     */
    public int verticalMargin;
    /** 0: the usual width; -1: the whole width of the parent; more: that margin (px) on both sides. */
    public int horizontalMargin;
    public boolean showProgress;
    public int iconMarginDp;
    public final LayoutInflater inflater;
    public DialogInterface.OnDismissListener dismissListener;
    public long showTimeMillis;
    /**
     * Non-null only until dismiss, which nulls it so repeated dismiss calls do nothing and the
     * panel cannot be shown again.
     */
    public RelativeLayout parent;
    /** The panel itself (callers' names for container). */
    public final LinearLayout panel, panelView;

    public BottomDialog(RelativeLayout relativeLayout, CharSequence charSequence) {
        this.parent = relativeLayout;
        this.context = relativeLayout.getContext();
        // Icon spacing in dp, converted to pixels in show; large screens get 7 instead of 5.
        this.iconMarginDp = UApp.instance.isLargeScreen() ? 7 : 5;
        this.inflater = (LayoutInflater) context.getSystemService(
                "layout_inflater");
        // Inflated with no root, so its layout parameters are only created in show.
        this.container = (LinearLayout) this.inflater.inflate(R.layout.dlg_templ_bottom, null);
        this.textView = (TypeWriteTextView) this.container.findViewById(R.id.bottomDlgText);
        this.textView.setText(charSequence);
        this.panel = this.panelView = this.container;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public final View addButton(String text, int imageRes, int gravity, boolean shimmer, boolean dismissOnClick,
            View.OnClickListener onClickListener) {
        Shimmerable shimmerView;
        // A non-zero image resource selects an image button and the text is ignored.
        boolean hasImage = imageRes != 0;
        View btnView;
        if (hasImage) {
            ShimmerImageView sImgView = (ShimmerImageView) this.inflater.inflate(
                    R.layout.dlg_templ_img_btn, null);
            btnView = sImgView;
            shimmerView = sImgView;
            sImgView.setImageResource(imageRes);
        } else {
            ShimmerButton sBtnView = (ShimmerButton) this.inflater.inflate(R.layout.dlg_templ_btn, null);
            sBtnView.setText(text);
            btnView = sBtnView;
            shimmerView = sBtnView;
        }

        float density =  this.context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams;
        if (hasImage) {
            layoutParams = new LinearLayout.LayoutParams(
                    (int) this.context.getResources().getDimension(R.dimen.mediator_btn_w),
                    (int) this.context.getResources().getDimension(R.dimen.std_btn_min_height),
                    0.0f);
        } else {
            // Text buttons wrap their content (-2 is WRAP_CONTENT), while image buttons get fixed
            // dimension sizes.
            layoutParams = new LinearLayout.LayoutParams(
                    -2, -2, 0.0f);
        }
        // 5 dp of left spacing, e.g. 10 px at density 2.0.
        layoutParams.leftMargin = (int) (5.0f * density);
        layoutParams.gravity = gravity;
        btnView.setLayoutParams(layoutParams);
        btnView.setOnClickListener(new ClickAction(4, this, onClickListener, dismissOnClick));
        if (shimmer) {
            TypeWriteTextView typeWriter = this.textView;
            // While the text is still typing, the shimmer start is deferred to a listener
            // installed on the text view; otherwise it starts at once.
            if (typeWriter.isTyping()) {
                typeWriter.setListener(new ViewAction(27, btnView));
            } else {
                shimmerView.startShimmer();
            }
        }
        btnView.setSoundEffectsEnabled(UApp.instance.soundEffects);
        this.container.addView(btnView);
        return btnView;
    }

    public final void addButtonFromResource(int textRes, View.OnClickListener onClickListener) {
        // Centred text button (gravity 17) without shimmer that dismisses on click.
        addButton(
                this.context.getString(textRes),
                0, 17,false, true, onClickListener);
    }

    public final View addImageButton(int imageRes, View.OnClickListener onClickListener) {
        return addButton(null, imageRes, 17, false, true, onClickListener);
    }

    @Override
    public final void cancel() {
        dismiss();
    }

    public final void animateSlide(boolean visible) {
        View view = this.container;
        // Showing acts only when the panel is not VISIBLE (0). Hiding acts only when no animation
        // is running and the panel is not INVISIBLE (4). Repeated calls therefore do not restart a
        // slide.
        if (visible ? view.getVisibility() != 0 : view.getAnimation() == null && view.getVisibility() != 4) {
            // The slide distance is the current height, which is 0 before the first layout pass.
            int height = view.getHeight();
            TranslateAnimation translateAnimation = visible ? new TranslateAnimation(
                    0.0f, 0.0f, (float) height, 0.0f) : new TranslateAnimation(
                    0.0f, 0.0f, 0.0f, (float) height);
            translateAnimation.setDuration((long) 250);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            view.startAnimation(translateAnimation);
            if (visible) {
                // Made visible before the slide-in plays so it is drawn; the hide direction
                // changes no visibility here.
                view.setVisibility(0);
            }
            // Follow-up work, given the direction, runs after the same 250 ms the animation takes.
            view.postDelayed(new PendingAction(this, visible, 5), (long) 250);
        }
    }

    @Override
    public final void dismiss() {
        if (this.parent != null) {
            View view = this.container;
            // Stops any running slide before the view leaves the parent; the listener later
            // receives null rather than this dialog.
            view.clearAnimation();
            this.parent.removeView(view);
            this.parent = null;
            DialogInterface.OnDismissListener onDismissListener = this.dismissListener;
            if (onDismissListener != null) {
                onDismissListener.onDismiss(null);
            }
        }
    }

    public final void setIcon(int resId, int width, int height) {
        // A resource id of 0 clears the icon; any call switches to the separate ImageView mode.
        this.icon = resId == 0 ? null : this.context.getResources().getDrawable(resId);
        this.iconAsImage = true;
        this.iconWidth = width;
        this.iconHeight = height;
    }

    public void show() {
        LinearLayout view = this.container;
        // A panel that already has a parent is not added again; the second show is only reported.
        if (view.getParent() == null) {
            this.showTimeMillis = System.currentTimeMillis();
            if (this.icon != null) {
                int iconMargin = (int) (this.iconMarginDp *
                        this.context.getResources().getDisplayMetrics().density);
                if (this.iconAsImage) {
                    this.iconView = new ImageView(this.context);
                    this.iconView.setImageDrawable(this.icon);
                    this.iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int width = this.iconWidth;
                    if (width == 0) {
                        width = this.icon.getIntrinsicWidth();
                    }
                    int height = this.iconHeight;
                    if (height == 0) {
                        height = this.icon.getIntrinsicHeight();
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                    layoutParams.rightMargin = iconMargin;
                    int index = 0;
                    layoutParams.gravity = 17;
                    // Finds the text view's index so the icon goes just before it; if the text
                    // view is not a direct child, the icon is appended.
                    while (index < view.getChildCount() && view.getChildAt(index) != this.textView) {
                        index++;
                    }
                    view.addView(this.iconView, index, layoutParams);
                } else {
                    this.textView.setCompoundDrawablesWithIntrinsicBounds(this.icon, null, null, null);
                    this.textView.setCompoundDrawablePadding(iconMargin);
                }
            }
            if (this.showProgress) {
                view.findViewById(R.id.bottomDlgProgress).setVisibility(0);
            }
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
                    this.horizontalMargin != 0 ? -1 : UApp.instance.isLargeScreen() ? (int) this.context.getResources().getDimension(
                            R.dimen.bottom_dlg_wide_w) : Math.min(this.context.getResources().getDisplayMetrics().widthPixels,
                            this.context.getResources().getDisplayMetrics().heightPixels),
                    -2);
            // Negative margins only request full width; positive ones also inset both sides.
            if (this.horizontalMargin > 0) {
                layoutParams2.leftMargin = layoutParams2.rightMargin = this.horizontalMargin;
            }
            layoutParams2.addRule(14, -1);
            // Centres horizontally. Rule 12 then aligns to the parent bottom for gravity 1, rule
            // 10 to the top for -1, and rule 15 centres vertically otherwise.
            layoutParams2.addRule(this.gravity == 1 ? 12 : this.gravity == -1 ? 10 : 15, -1);
            if (this.verticalMargin != 0) {
                if (this.gravity == 1) {
                    layoutParams2.bottomMargin = this.verticalMargin;
                } else if (this.gravity == -1) {
                    layoutParams2.topMargin = this.verticalMargin;
                }
            }
            view.setLayoutParams(layoutParams2);
            this.parent.addView(view);
            return;
        }
        ErrorReport.report("bottom dlg show twice");
    }
}
