/*
 * Builds and styles the app's dialogs in two forms: a DialogUtil instance that wraps a platform
 * Dialog around an inflated LimitedLinearLayout with a title and message section, an optional
 * content area and a row or column of buttons, and BottomDialog, a panel view added into a given
 * RelativeLayout and slid in and out instead of opening a window. Static helpers create one-shot
 * dialogs (a loading dialog and the popup built by buildDialog) and apply the shared window style.
 * An instance is meant to be used in order: construct, set the title, message or content, call
 * makeVertical before any button if a vertical list is wanted, add buttons, then call show. show
 * records showTime, and every button guard and the tap-to-dismiss detector ignore taps for 100 ms
 * after it, or 1000 ms when a click delay is set.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.util.Util;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.ShimmerButton;
import com.mimeno.views.ShimmerImageView;
import com.mimeno.views.TypeWriteTextView;
import unnamed.Shimmerable;

/**
 * Implements DialogInterface so callers can dismiss or cancel it like a platform dialog; both
 * calls go to the wrapped Dialog.
 */
public class DialogUtil implements DialogInterface
{
    Context context;
    Dialog dialog;

    /**
     * Root view inflated by initLayout and set as the dialog content only in show; it holds the
     * title, message, content and button areas.
     */
    LimitedLinearLayout layout;

    /**
     * Target for new buttons. makeVertical(true) replaces this field with an inner LinearLayout
     * inside a ScrollView, so later code that adds buttons must use the field, not a lookup by id.
     */
    LinearLayout buttonContainer;
    /**
     * Set by setTitle and setMessage; show then gives the top section a two-line minimum height
     * and realigns a lone button.
     */
    boolean hasMessage;
    /**
     * Stays 0 until show; isShowingOrUnshown treats 0 as not yet shown, and click guards compare
     * the current time against it.
     */
    long showTime;
    /**
     * Value resolved by addContentView, either pixels or a LayoutParams constant; makeVertical
     * reuses it only when positive.
     */
    private int width;
    /**
     * Set only by makeVertical; it switches buttons to full-width rows and lets their captions
     * wrap.
     */
    boolean vertical;
    /**
     * Becomes true once an icon-only button is added; show then gives every button in a horizontal
     * row the icon button height.
     */
    boolean hasIcon;
    /**
     * When true, buttons start unclickable, become clickable 1000 ms after show, and the tap guard
     * widens from 100 to 1000 ms.
     */
    boolean clickDelay;

    /**
     * Creates a plain Dialog with no tap-anywhere dismissal; the layout is inflated now but not
     * attached until show.
     */
    public DialogUtil(Context context)
    {
        this.context = context;
        dialog = new Dialog(context);
        initLayout();
    }

    private void initLayout()
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the root is not attached to any window until
        // setContentView in show.
        layout = (LimitedLinearLayout) layoutInflater.inflate(LayoutIds.dialogLayout, null);
        buttonContainer = layout.findViewById(ViewIds.buttonContainer);
    }

    /**
     * Updates the message of a dialog that is already on screen. It is a no-op when the dialog is
     * null or not showing, or has no TextView with that id. It also makes the view visible,
     * because buildDialog hides the message view when it is built with an empty message.
     */
    public static void setDialogMessage(Dialog dialog, String message)
    {
        if (dialog == null || !dialog.isShowing())
            return;
        View view = dialog.findViewById(ViewIds.dialogMessage);
        if (view == null || !(view instanceof TextView))
            return;
        TextView textView = (TextView) view;
        textView.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    public static Dialog createLoadingDialogRes(Context context, int resourceId, boolean on)
    {
        // A resource id of 0 passes null text, so the loading layout keeps its own default
        // message.
        return createLoadingDialog(context, resourceId == 0 ? null: context.getString(resourceId), on);
    }

    /**
     * Picks the per-letter typing duration in milliseconds before starting the effect. Texts
     * shorter than 8 characters always get 70. Null or longer texts get 60 for the "ja" language
     * tag, 70 for "zh" and 30 otherwise. For example, "Hello world" (11 chars) under an English
     * tag types at 30 ms per letter, about 330 ms in total.
     */
    public static void setTypeWriteText(TypeWriteTextView view, CharSequence text)
    {
        int letterWait;

        if (text == null || text.length() >= 8)
        {
            String language = UApp.instance.getLanguageTag();

            if (Util.equalsOrBothEmpty(language, "ja"))
                letterWait = 60;
            else if ((Util.equalsOrBothEmpty(language, "zh")))
                letterWait = 70;
            else
                letterWait = 30;
        }
        else
            letterWait = 70;

        view.setLetterDuration(letterWait);
        view.setTypeWriteText(text);
    }

    /**
     * Uses one flag for both back-key cancel and cancel on outside touch.
     */
    public static void styleDialog(Dialog dialog, boolean cancelable)
    {
        applyDialogStyle(dialog, cancelable, cancelable);
    }

    /**
     * Makes the window fullscreen with a transparent background, so only the inflated layout's own
     * background is visible. requestWindowFeature must run before setContentView, which every
     * caller here keeps by styling first.
     */
    public static void applyDialogStyle(Dialog dialog, boolean cancelable, boolean cancelableByOutsideTouch)
    {
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelableByOutsideTouch);
    }

    /**
     * Returns the dialog without showing it; the caller must call show. Null or empty text keeps
     * the layout's default message.
     */
    public static Dialog createLoadingDialog(Context context, String text, boolean cancelable)
    {
        Dialog dialog = new Dialog(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(LayoutIds.loadingDialog, null);

        if (!TextUtils.isEmpty(text))
        {
            TextView textView = view.findViewById(ViewIds.messageText);
            textView.setText(text);
        }

        styleDialog(dialog, cancelable);

        dialog.setContentView(view);

        return dialog;
    }

    /**
     * Delegates to buildDialog with a centred, unpadded message and no tag, so the dialog is
     * already showing on return. imageResource becomes the left icon and iconResource the right
     * one.
     */
    public static Dialog createDialog(Activity activity, CharSequence message, CharSequence title,
                boolean cancelable, boolean largeText, boolean linkify, int imageResource, int iconResource, View view,
                boolean scrollable, int requiredLayoutWidth, boolean preventCutOff, boolean noTouchDismiss)
    {
        return buildDialog(activity, message,
                false, title, cancelable, largeText, linkify,
                imageResource, iconResource, view,
                scrollable, requiredLayoutWidth, preventCutOff, noTouchDismiss,
                false, null);
    }

    public static Dialog createDialogWithLayout(Activity activity, CharSequence message, CharSequence title,
                                boolean cancelable, boolean largeText, boolean linkify, int layoutId,
                                                boolean scrollable, int requiredLayoutWidth, boolean preventCutOff)
    {
        // layoutId 0 means no content view. The layout is inflated with a null parent, and because
        // noTouchDismiss is false, a non-cancelable dialog built here closes on any tap.
        return buildDialog(activity, message, false, title, cancelable, largeText, linkify, 0, 0,
                layoutId == 0 ? null : ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null),
                scrollable, requiredLayoutWidth, preventCutOff, false,
                false, null);
    }

    /**
     * A panel placed inside a parent RelativeLayout instead of its own window. It is configured by
     * chained setters, added by show and removed by dismiss. dismiss sets parentLayout to null,
     * after which further dismiss calls and any pending slide callback do nothing.
     */
    public static class BottomDialog implements DialogInterface
    {
        private Context context;
        private RelativeLayout parentLayout;
        /**
         * Applied only as the layout gravity of a custom icon set through setCustomIcon.
         */
        public int gravity = Gravity.CENTER;
        private DialogInterface.OnDismissListener dismissListener;

        /**
         * Set by show; clicks within 100 ms after it are ignored.
         */
        private long showTime;
        private Drawable icon;
        public boolean hasIndicator, keepOpen, hasCustomIcon;
        LinearLayout root;
        /**
         * Used by show as the custom icon's width and height in pixels; 0 keeps the drawable's
         * intrinsic size on that axis.
         */
        private int offsetX, offsetY;
        /**
         * When nonzero, show aligns the panel's top and bottom edges with the view of this id.
         */
        private int anchorId;
        private LayoutInflater inflater;
        ImageView imageView;
        private TypeWriteTextView messageView;
        /**
         * Space between the icon and the message, in dp: 7 on tablet screens, 5 otherwise. show
         * multiplies it by the density.
         */
        public int iconMargin;
        /**
         * 1 anchors the panel to the parent's bottom, -1 to its top, and any other value centres
         * it vertically.
         */
        private int anchorPosition = 1;

        /**
         * The message set here appears at once through setText; only later calls to setMessage use
         * the typewriter timing.
         */
        public BottomDialog(RelativeLayout parentLayout, CharSequence message)
        {
            this.parentLayout = parentLayout;
            context = parentLayout.getContext();
            iconMargin = UApp.instance.isTabletScreen() ? 7 : 5;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            root = (LinearLayout) inflater.inflate(LayoutIds.bottomDialog, null);
            messageView = root.findViewById(ViewIds.typeWriteText);
            messageView.setText(message);
        }

        public BottomDialog setIcon(Drawable icon)
        {
            this.icon = icon;
            return this;
        }

        public BottomDialog setIconRes(int id)
        {
            this.icon = id == 0 ? null : context.getResources().getDrawable(id);
            return this;
        }

        /**
         * Unlike setIcon, this makes show place the icon as its own ImageView beside the message
         * instead of as a compound drawable, so it can have its own size and gravity.
         */
        public BottomDialog setCustomIcon(int res, int offsetX, int offsetY, int gravity)
        {
            this.icon = res == 0 ? null : context.getResources().getDrawable(res);
            this.hasCustomIcon = true;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.gravity = gravity;
            return this;
        }

        public BottomDialog setIndicator(boolean hasIndicator)
        {
            this.hasIndicator = hasIndicator;
            return this;
        }

        public void setMessage(CharSequence message)
        {
            // Retypes the message using the language-based letter duration chosen in
            // setTypeWriteText.
            setTypeWriteText(messageView, message);
        }

        public View addButtonRes(int resourceId, View.OnClickListener onClickListener)
        {
            // Buttons added this way close the panel after their listener runs.
            return addTextButton(context.getString(resourceId), true, onClickListener);
        }

        public View addTextButton(CharSequence caption, boolean autoclose, View.OnClickListener listener)
        {
            return addButton(caption, 0, Gravity.CENTER, false, autoclose, listener);
        }

        public View addIconButton(int resId, View.OnClickListener listener)
        {
            // Icon buttons always close the panel after a click.
            return addButton(null, resId, Gravity.CENTER, false, true, listener);
        }

        /**
         * Inflates a shimmer-capable image button when iconId is nonzero, otherwise a text button,
         * and appends it to root after the message. centered is a Gravity value used as the
         * button's layout gravity. Every button, the first included, gets a 5 dp left margin.
         */
        public View addButton(CharSequence caption, int iconId, int centered, boolean animate, boolean autoclose,
                              final View.OnClickListener listener)
        {
            View button;
            Shimmerable animator;
            boolean hasIcon = iconId != 0;

            if (hasIcon)
            {
                ShimmerImageView imageButton = (ShimmerImageView) inflater.inflate(LayoutIds.dialogImageButton, null);
                button = imageButton;
                animator = imageButton;
                imageButton.setImageResource(iconId);
            }
            else
            {
                ShimmerButton textButton = (ShimmerButton) inflater.inflate(LayoutIds.dialogButton, null);
                animator = textButton;
                button = textButton;
                textButton.setText(caption);
            }

            float f = context.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams params;

            // Icon buttons take fixed width and height from dimension resources, while text
            // buttons wrap their caption; neither takes weight.
            if (hasIcon)
                params = new LinearLayout.LayoutParams((int) context.getResources().getDimension(DimenIds.iconButtonWidth),
                        (int) context.getResources().getDimension(DimenIds.iconButtonHeight), 0);
            else
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            params.leftMargin = (int) (5 * f);
            params.gravity = centered;
            button.setLayoutParams(params);

            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // Drops taps that land within 100 ms of show; for example, shown at t=10000
                    // and tapped at t=10050, the tap is ignored. The listener runs before the
                    // auto-close, so it still sees the panel attached.
                    if (System.currentTimeMillis() < showTime + 100)
                        return;
                    if (listener != null)
                        listener.onClick(view);
                    if (autoclose)
                        dismiss();
                }
            });

            // If the message is still being typed, the shimmer is deferred to the typewriter's
            // finish callback; otherwise it starts at once.
            if (animate)
            {
                // start the shimmer once the message has been typed out
                if (messageView.isTyping())
                {
                    final Shimmerable animatorF = animator;
                    messageView.setListener(new TypeWriteTextView.TypeWriteListener()
                    {
                        public void onFinished()
                        {
                            animatorF.startShimmer();
                        }
                    });
                }
                else
                    animator.startShimmer();
            }

            // Click sounds are enabled only when UApp.instance.initialized is true.
            button.setSoundEffectsEnabled(UApp.instance.initialized);
            root.addView(button);
            return button;
        }

        public void setOnDismissListener(DialogInterface.OnDismissListener listener)
        {
            // The listener is called from dismiss with a null DialogInterface argument, not this
            // panel.
            this.dismissListener = listener;
        }

        /**
         * @param anchorPosition -1 top, 1 bottom
         */
        public void setAnchorPosition(int anchorPosition)
        {
            this.anchorPosition = anchorPosition;
        }

        /**
         * Slides root vertically by its own height over 250 ms. It returns early when asked to
         * show an already visible panel, to hide one whose animation is still attached, or to hide
         * one that is already invisible, so sliding in only animates when root is not currently
         * VISIBLE. Root becomes visible as the slide-in starts. For example, with a height of 300
         * px, hiding moves it from 0 to 300 px down; if root has not been laid out, the height is
         * 0 and nothing visibly moves.
         */
        public void animateSlide(boolean visible, boolean removeAfterHide)
        {
            if ((visible && root.getVisibility() == View.VISIBLE) ||
                (!visible && root.getAnimation() != null)) //animation not finished yet
                return;
            if (!visible && root.getVisibility() == View.INVISIBLE)
                return;

            int startY, endY;
            int height = root.getHeight();

            if (visible)
            {
                startY = height;
                endY = 0;
            }
            else
            {
                startY = 0;
                endY = height;
            }

            TranslateAnimation anim = visible ? new TranslateAnimation(0, 0, startY, endY) : new TranslateAnimation(0, 0, startY, endY);
            anim.setDuration(250);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());

            root.startAnimation(anim);

            if (visible)
                root.setVisibility(View.VISIBLE);

            // Runs when the 250 ms animation should have ended. It clears the animation so the
            // next call is not blocked by the getAnimation check, then either removes the panel or
            // leaves it INVISIBLE. The parentLayout check makes it a no-op if the panel was
            // dismissed meanwhile.
            root.postDelayed(new Runnable()
            {
                public void run()
                {
                    if (parentLayout == null)
                        return;
                    root.clearAnimation();
                    if (!visible)
                        if (removeAfterHide)
                            dismiss();
                        else
                            root.setVisibility(View.INVISIBLE);
                }
            }, 250);
        }

        @Override
        public void cancel()
        {
            // Cancel is the same as dismiss; no separate cancel listener exists.
            dismiss();
        }

        /**
         * Adds the panel to parentLayout. A second call while root is attached throws. It sets
         * showTime for the click guard, places the icon, and sizes and anchors root before adding
         * it.
         */
        public BottomDialog show()
        {
            if (root.getParent() != null)
                throw new RuntimeException("bottom dlg show twice");
            showTime = System.currentTimeMillis();

            if (icon != null)
            {
                float factor = context.getResources().getDisplayMetrics().density,
                        margin = iconMargin * factor;

                // A custom icon goes in as a separate ImageView at messageView's index, that is,
                // directly before the message. If messageView is not a direct child of root, the
                // loop ends at the child count and the icon is appended at the end.
                if (hasCustomIcon)
                {
                    imageView = new ImageView(context);
                    imageView.setImageDrawable(icon);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    int width = offsetX == 0 ? icon.getIntrinsicWidth() : offsetX,
                            height = offsetY == 0 ? icon.getIntrinsicHeight() : offsetY;
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
                    params.rightMargin = (int) margin;
                    params.gravity = gravity;

                    int index = 0;
                    for (; index < root.getChildCount(); index++)
                        if (root.getChildAt(index) == messageView)
                            break;
                    root.addView(imageView, index, params);
                }
                else
                {
                    // A plain icon is drawn at the message's start as a compound drawable, with
                    // the density-scaled margin as padding.
                    messageView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    messageView.setCompoundDrawablePadding((int) margin);
                }
            }

            if (hasIndicator)
                root.findViewById(ViewIds.indicator).setVisibility(View.VISIBLE);

            int width;
            // Tablets use a fixed dimension. Phones use the shorter display side, so the width is
            // the same in both orientations; for example, 1080×2340 gives 1080 px.
            if (UApp.instance.isTabletScreen())
                width = (int) context.getResources().getDimension(DimenIds.bottomDialogWidth);
            else
            {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                width = Math.min(metrics.widthPixels, metrics.heightPixels);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);

            int rule;
            if (anchorPosition == 1)
                rule = RelativeLayout.ALIGN_PARENT_BOTTOM;
            else if (anchorPosition == -1)
                rule = RelativeLayout.ALIGN_PARENT_TOP;
            else
                rule = RelativeLayout.CENTER_VERTICAL;
            // -1 is the value of RelativeLayout.TRUE, as these rules take no anchor view.
            params.addRule(rule, -1);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
            // The anchor's top and bottom alignment is added on top of the parent-edge rule chosen
            // above.
            if (anchorId != 0)
            {
                params.addRule(RelativeLayout.ALIGN_TOP, anchorId);
                params.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
            }

            root.setLayoutParams(params);
            parentLayout.addView(root);
            return this;
        }

        public void setBackground(Drawable background)
        {
            if (root != null)
                root.setBackground(background);
        }

        /**
         * Safe to call twice: the parentLayout check makes later calls do nothing. The animation
         * is cleared first so a running slide does not keep drawing the removed view.
         */
        @Override
        public void dismiss()
        {
            if (parentLayout != null)
            {
                root.clearAnimation();
                parentLayout.removeView(root);
                parentLayout = null;

                if (dismissListener != null)
                    dismissListener.onDismiss(null);
            }
        }

        /**
         * Moves the panel to removePoint's index so it draws beneath that view. It acts only when
         * both are children and root is not earlier. For example, root at 5 and removePoint at 2:
         * root is removed and inserted at 2, and removePoint shifts to 3. Removing from the higher
         * index keeps addPos valid.
         */
        public void moveBefore(View removePoint)
        {
            if (parentLayout == null)
                return;
            int removePos = parentLayout.indexOfChild(root);
            int addPos = parentLayout.indexOfChild(removePoint);
            if (removePos == -1 || addPos == -1 || removePos < addPos)
                return;

            parentLayout.removeView(root);
            parentLayout.addView(root, addPos);
        }
    }

    void makeTitleBold()
    {
        TextView textView = layout.findViewById(ViewIds.titleText);
        // A null typeface with BOLD gives the default family in bold.
        textView.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Takes drawable resource ids, 0 for no drawable on that side; padded adds 5 dp between
     * drawable and text.
     */
    void setTitleIcon(int left, int top, int right, int bottom, boolean padded)
    {
        TextView textView = layout.findViewById(ViewIds.titleText);
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (padded)
            textView.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density));
    }

    void setTitleMovementMethod(MovementMethod method)
    {
        TextView textView = layout.findViewById(ViewIds.titleText);
        textView.setMovementMethod(method);
    }

    void setTitlePadding()
    {
        TextView textView = layout.findViewById(ViewIds.titleText);
        // Sets 10 dp of side padding and also resets the top and bottom padding to 0.
        int px10 = (int) (10 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(px10, 0, px10, 0);
    }

    /**
     * Maps width codes before placing one content view. 0 gives the default content dimension, 2
     * the wide one, -1 WRAP_CONTENT, and any other value MATCH_PARENT. The container is cleared
     * first, so only the last content view added remains.
     */
    void addContentView(View contentView, int width, boolean scrollable)
    {
        if (width == 0)
            width = (int) context.getResources().getDimension(DimenIds.dialogContentWidth);
        else if (width == 2)
            width = (int) context.getResources().getDimension(DimenIds.dialogWideContentWidth);
        else if (width == -1)
            width = LinearLayout.LayoutParams.WRAP_CONTENT;
        else
            width = LinearLayout.LayoutParams.MATCH_PARENT;
        // Stored so makeVertical can match the button column to the content width.
        this.width = width;

        ViewGroup container = (ViewGroup) layout.findViewById(ViewIds.contentContainer);
        container.removeAllViews();

        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        containerParams.width = width;
        container.setLayoutParams(containerParams);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (scrollable)
        {
            final ScrollView scrollView = new ScrollView(context);
            // Keeps the scroll wrapper out of focus traversal.
            scrollView.setFocusable(false);
            container.addView(scrollView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(contentView, params);
        }
        else
            container.addView(contentView, params);

        container.setVisibility(View.VISIBLE);
    }

    /**
     * Applies layout adjustments based on the state at call time, so the title, message, buttons
     * and click delay must be set first. cancelable sets both back-key cancel and cancel on
     * outside touch.
     */
    public void show(boolean cancelable)
    {
        showTime = System.currentTimeMillis();
        if (hasMessage && !vertical)
        {
            LinearLayout topSection = layout.findViewById(ViewIds.topSection);
            TextView    titleTextView = layout.findViewById(ViewIds.titleText);
            float       titleSize = titleTextView.getTextSize();

            //minimum height of the title section, calculated from the text size
            Paint paint = new Paint();
            paint.setTextSize(titleSize);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            int    linesInTitle = 2;
            // The cast applies before the doubling. For example, font metrics with top -50, bottom
            // 13 and leading 0 give 63 px per line and 126 px for two lines, before the title's
            // padding is added.
            int    linesInTitleHeight = (int) (metrics.bottom - metrics.top + metrics.leading) * linesInTitle;

            topSection.setMinimumHeight(titleTextView.getPaddingTop() + titleTextView.getPaddingBottom() +
                    linesInTitleHeight);

            // A single button beside a message loses its equal-share weight and wraps its content,
            // with a minimum width, pushed right, or left when the LEFT_HANDED preference is set.
            if (buttonContainer.getChildCount() == 1)
            {
                boolean leftHanded = UApp.instance.getBooleanPref("LEFT_HANDED", false);
                buttonContainer.setGravity((leftHanded ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);

                View button = buttonContainer.getChildAt(0);
                button.setMinimumWidth((int) context.getResources().getDimension(DimenIds.singleButtonMinWidth));
                button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        // Once any icon-only button exists, every button in a horizontal row, text buttons
        // included, gets the icon button height so the row lines up.
        if (hasIcon && !vertical)
        {
            int height = (int) context.getResources().getDimension(DimenIds.iconButtonHeight);
            for (int i = 0; i < buttonContainer.getChildCount(); i++)
            {
                View button = buttonContainer.getChildAt(i);
                ViewGroup.LayoutParams params = button.getLayoutParams();
                params.height = height;
                button.requestLayout();
            }
        }

        DialogUtil.styleDialog(dialog, cancelable);

        BaseAdActivity.enableSoundFxReqByPref(layout);
        dialog.setContentView(layout);
        dialog.show();

        // Re-enables buttons after the same 1000 ms that the click guard uses; it iterates
        // buttonContainer, so after makeVertical(true) it reaches the inner list.
        if (clickDelay)
            layout.postDelayed(new Runnable()
            {
                public void run()
                {
                    int count = buttonContainer.getChildCount();
                    for (int i = 0; i < count; i++)
                        buttonContainer.getChildAt(i).setClickable(true);
                }
            }, 1000);
    }

    @Override
    public void dismiss()
    {
        dialog.dismiss();
    }

    public boolean isShowing()
    {
        return dialog.isShowing();
    }

    /**
     * True before the first show, since showTime is still 0, and while showing; false once a shown
     * dialog is closed.
     */
    public boolean isShowingOrUnshown()
    {
        return showTime == 0 || dialog.isShowing();
    }

    void fitToActivity(Activity activity)
    {
        // Caps the layout's height using the activity's content view; it has no effect until that
        // view has a height.
        limitDialogHeight(activity, layout);
    }

    /**
     * Writes to titleText in this layout, a different view id from the dialogTitle used by
     * buildDialog.
     */
    public void setTitle(CharSequence message)
    {
        layout.findViewById(ViewIds.topSection).setVisibility(View.VISIBLE);
        TextView textView = layout.findViewById(ViewIds.titleText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        hasMessage = true;
    }

    public void setTitleRes(int msgId)
    {
        setTitle(context.getString(msgId));
    }

    void setMessage(CharSequence message)
    {
        layout.findViewById(ViewIds.topSection).setVisibility(View.VISIBLE);
        TextView textView = layout.findViewById(ViewIds.messageText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        hasMessage = true;
    }

    void setMessageRes(int msgId)
    {
        setMessage(context.getString(msgId));
    }

    void setMessageIcon(int left, int top, int right, int bottom, boolean padded)
    {
        TextView textView = layout.findViewById(ViewIds.messageText);
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        if (padded)
            textView.setCompoundDrawablePadding((int) (5 * context.getResources().getDisplayMetrics().density));
    }

    void setMessageGravity(int gravity)
    {
        TextView textView = layout.findViewById(ViewIds.messageText);
        textView.setGravity(gravity);
    }

    /**
     * The single-argument TextView.setTextSize takes a size in sp.
     */
    void setMessageTextSize(float size)
    {
        TextView textView = layout.findViewById(ViewIds.messageText);
        textView.setTextSize(size);
    }

    public View addButtonRes(int resourceId, View.OnClickListener onClickListener)
    {
        // Like addButton, the button closes the dialog after its listener.
        return addButton(context.getString(resourceId), onClickListener);
    }

    View addButton(String caption, View.OnClickListener onClickListener)
    {
        return addButtonView(caption, 0, true, onClickListener);
    }

    /**
     * When button only has icon, the button size is fixed
     */
    View addIconButton(int iconResourceId, boolean dismiss, View.OnClickListener onClickListener)
    {
        // dismiss decides whether a click also closes the dialog.
        return addButtonView(null, iconResourceId, dismiss, onClickListener);
    }

    void setMinHeight(int height)
    {
        // Height in pixels, applied to the root layout.
        layout.setMinimumHeight(height);
    }

    /**
     * @param caption May be null to show only an icon
     */
    public View addButtonView(CharSequence caption, int iconResourceId, final boolean dismiss,
                              final View.OnClickListener onClickListener)
    {
        // The first button shows the container, found by id on the root. After makeVertical(true)
        // that id still names the outer container, while the field points at the inner list.
        boolean firstButton = buttonContainer.getChildCount() == 0;
        if (firstButton)
            layout.findViewById(ViewIds.buttonContainer).setVisibility(View.VISIBLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View buttonView;
        // An icon-only view is used only when caption is null and an icon is given; with both, the
        // icon becomes the text button's left drawable.
        boolean useIconView = iconResourceId != 0 && caption == null;
        if (useIconView)
        {
            hasIcon = true;
            ImageView imageButton = (ImageView) inflater.inflate(LayoutIds.dialogImageButton, null);
            imageButton.setImageResource(iconResourceId);
            buttonView = imageButton;
        }
        else
        {
            Button textButton = (Button) inflater.inflate(LayoutIds.dialogButton, null);
            // Horizontal rows keep captions to one line; vertical lists let them wrap.
            if (!vertical)
                textButton.setMaxLines(1);

            textButton.setText(caption);
            if (iconResourceId != 0)
                textButton.setCompoundDrawablesWithIntrinsicBounds(iconResourceId, 0, 0, 0);
            buttonView = textButton;
        }

        // Vertical lists use full-width rows. Icon buttons get a fixed size. Text buttons get
        // width 0 and weight 1, so a row of them shares the width equally.
        LinearLayout.LayoutParams params;
        if (vertical)
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        else if (useIconView)
            params = new LinearLayout.LayoutParams((int) context.getResources().getDimension(DimenIds.iconButtonWidth),
                    (int) context.getResources().getDimension(DimenIds.iconButtonHeight), 0);
        else
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        // Only spacing between buttons is added: 5 dp above each later button in a list, 10 dp
        // left of each later button in a row.
        if (!firstButton)
        {
            float factor = context.getResources().getDisplayMetrics().density;
            if (vertical)
                params.topMargin = (int) (5 * factor);
            else
                params.leftMargin = (int) (10 * factor);
        }

        buttonView.setLayoutParams(params);
        buttonView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Ignores taps within 100 ms of show, or 1000 ms with a click delay. If show has
                // not run, showTime is 0 and no tap is blocked.
                if (System.currentTimeMillis() < showTime + (clickDelay ? 1000: 100))
                    return;
                if (onClickListener != null)
                    onClickListener.onClick(view);
                if (dismiss)
                    dialog.dismiss();
            }
        });
        // Must follow setOnClickListener, which makes a view clickable again. clickDelay has to be
        // set before the button is added for this to take effect.
        if (clickDelay)
            buttonView.setClickable(false);
        buttonContainer.addView(buttonView);
        return buttonView;
    }

    void setBackground(Drawable drawable)
    {
        layout.setBackground(drawable);
    }

    /**
     * Turns the button area into a vertical list, but only while it has no buttons; otherwise the
     * call is ignored. The column takes the stored content width when it is positive, otherwise
     * the default content dimension.
     */
    void makeVertical(boolean scroll)
    {
        if (buttonContainer.getChildCount() > 0)
            return;

        vertical = true;

        buttonContainer.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams params = buttonContainer.getLayoutParams();
        params.width = width > 0 ? width: (int) context.getResources().getDimension(DimenIds.dialogContentWidth);
        buttonContainer.setLayoutParams(params);

        // The ScrollView goes inside the original container, and the field is replaced by a new
        // vertical layout inside it, so all later buttons land in the scrollable list.
        if (scroll)
        {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFocusable(false);

            ViewGroup.LayoutParams laParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonContainer.addView(scrollView, laParams);

            buttonContainer = new LinearLayout(context);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);

            laParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.addView(buttonContainer, laParams);
        }
    }

    /**
     * Must be called before buttons are added and before show; both read it at that time.
     */
    void setClickDelay(boolean b)
    {
        clickDelay = b;
    }

    @Override
    public void cancel()
    {
        dialog.cancel();
    }

    /**
     * @param largeText Use the large message text size
     * @param scrollable Show the scroll button, only together with cancelable
     * @param minLayoutWidth Dimension resource for the dialog width, 0 to keep the default
     * @param preventCutoff Limit the dialog height to the activity's content size
     * @param noTouchDismiss Do not dismiss on touch when not cancelable
     */
    public static Dialog buildDialog(Activity activity, CharSequence message, boolean messageLeft, CharSequence title, boolean cancelable, boolean largeText,
                boolean linkify, int iconResId, int rightIconResId, View contentView,
                                     boolean scrollable, int minLayoutWidth, boolean preventCutoff, boolean noTouchDismiss, boolean messagePadded, String tag)
    {
        // Builds and immediately shows a popup from a different layout than the instance dialogs,
        // and returns the showing dialog. Empty title or message hides that view.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LimitedLinearLayout layout;

        layout = (LimitedLinearLayout) layoutInflater.inflate(LayoutIds.popupDialog, null);
        if (tag != null)
            layout.setTag(tag);
        UApp.applyToolbarBackgrounds(layout, false);

        if (contentView != null)
        {
            ViewGroup contentContainer = layout.findViewById(ViewIds.contentContainer);
            // Inserted at index 0, ahead of any children the layout already has in its content
            // container.
            contentContainer.addView(contentView, 0);
        }

        if (minLayoutWidth != 0)
        {
            // minLayoutWidth is a dimension resource id, not pixels; its value sets the dialog
            // frame's width.
            ViewGroup tocontentContainer = layout.findViewById(ViewIds.dialogFrame);
            ViewGroup.LayoutParams params = tocontentContainer.getLayoutParams();
            params.width = (int) activity.getResources().getDimension(minLayoutWidth);
            tocontentContainer.setLayoutParams(params);
        }

        TextView titleTextView = layout.findViewById(ViewIds.dialogTitle);
        TextView msgTextView = layout.findViewById(ViewIds.dialogMessage);
        View closeButton = layout.findViewById(ViewIds.closeButton);

        if (TextUtils.isEmpty(title))
            titleTextView.setVisibility(View.GONE);
        else
            titleTextView.setText(title);

        if (TextUtils.isEmpty(message))
            msgTextView.setVisibility(View.GONE);
        else
        {
            if (largeText)
                msgTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(DimenIds.largeTextSize));
            if (messageLeft)
                msgTextView.setGravity(Gravity.LEFT);
            msgTextView.setText(message);

            if (messagePadded)
            {
                int padding = (int) (15 * activity.getResources().getDisplayMetrics().density);
                msgTextView.setPadding(padding, padding, padding, padding);
            }
        }

        if (iconResId != 0)
        {
            ImageView iconView = layout.findViewById(ViewIds.leftIcon);
            iconView.setImageResource(iconResId);
            iconView.setVisibility(View.VISIBLE);
        }
        if (rightIconResId != 0)
        {
            ImageView iconView = layout.findViewById(ViewIds.rightIcon);
            iconView.setImageResource(rightIconResId);
            iconView.setVisibility(View.VISIBLE);
        }

        if (linkify)
        {
            msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // The scroll-down button appears only when cancelable and scrollable are both set, and
        // each tap scrolls 250 dp.
        if (cancelable && scrollable)
        {
            View button = layout.findViewById(ViewIds.scrollDownButton);
            button.setVisibility(View.VISIBLE);

            final ScrollView scrollView = layout.findViewById(ViewIds.scrollView);
            scrollView.setFocusable(false);

            button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    scrollView.smoothScrollBy(0, (int) (activity.getResources().getDisplayMetrics().density * 250));
                }
            });
        }

        if (preventCutoff)
            limitDialogHeight(activity, layout);

        Dialog dialog;
        // A non-cancelable dialog closes on any tap unless noTouchDismiss is set. A cancelable
        // dialog gets the close button instead.
        if (cancelable || noTouchDismiss)
            dialog = new Dialog(activity);
        else
            dialog = createTouchDismissDialog(activity, layout);

        if (cancelable)
        {
            final Dialog dialogF = dialog;
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    dialogF.dismiss();
                }
            });
        }
        else
            closeButton.setVisibility(View.GONE);

        // Back and outside touch are enabled here regardless of cancelable; that flag only governs
        // the close button and tap dismissal.
        DialogUtil.applyDialogStyle(dialog, true, true);

        BaseAdActivity.enableSoundFxReqByPref(layout);
        dialog.setContentView(layout);
        dialog.show();

        return dialog;
    }

    /**
     * Feeds every touch to a gesture detector before normal dispatch, so a single tap anywhere
     * plays a click on view and closes the dialog. Views inside still get the touch as well, so
     * tapping a button both triggers it and dismisses.
     */
    public static Dialog createTouchDismissDialog(Context context, final View view)
    {
        return new Dialog(context)
        {
            final GestureDetector detector = new GestureDetector(context, new GestureDetector.OnGestureListener()
            {
                public boolean onDown(MotionEvent motionEvent)
                {
                    return false;
                }

                public void onShowPress(MotionEvent motionEvent)
                {
                }

                public boolean onSingleTapUp(MotionEvent motionEvent)
                {
                    if (view != null)
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                    dismiss();
                    return true;
                }

                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
                {
                    return false;
                }

                public void onLongPress(MotionEvent motionEvent)
                {
                }

                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
                {
                    return false;
                }
            });

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                detector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
    }

    public static void limitDialogHeight(Activity activity, LimitedLinearLayout layout)
    {
        View view = activity.findViewById(android.R.id.content);
        // Returns without a limit when the content view is missing or has no height yet, for
        // example before its first layout pass.
        if (view == null)
            return;

        int scrHeight = view.getHeight();
        if (scrHeight <= 0)
            return;

        float factor = activity.getResources().getDisplayMetrics().density;

        // Uses the current height of the content view, so the limit follows the orientation.
        // For example, at density 2 with 1080×1920 content: max(1920 − 192, 800) = 1728 px. The
        // limit never goes below 400 dp, and never above the content height.
        layout.setMaxHeight((int) Math.min(scrHeight, Math.max(scrHeight - 96 * factor, 400 * factor)));
    }

    /**
     * Reveals the dismissArea view of a showing dialog and makes a click on it close the dialog.
     * It does nothing when the dialog is not showing or has no such view.
     */
    public static void setupTapToDismiss(final Dialog dialog)
    {
        if (dialog == null || !dialog.isShowing())
            return;
        View view = dialog.findViewById(ViewIds.dismissArea);
        if (view == null)
            return;
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View eventView)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes the dimming of content behind the dialog; it does nothing when the dialog has no
     * window.
     */
    public static void clearDimBehind(Dialog dialog)
    {
        Window window = dialog.getWindow();
        if (window != null)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public static DialogUtil createFromResource(Context context, int resId)
    {
        return createWithText(context, context.getString(resId));
    }

    public static DialogUtil createWithText(Context context, CharSequence text)
    {
        return createWithTextIcon(context, text, 0);
    }

    /**
     * Creates, shows and returns a title-only dialog that closes on any tap after the 100 ms
     * guard. A nonzero icon is drawn below the title with 5 dp extra bottom padding; without an
     * icon, 10 dp are added above and below the title.
     */
    public static DialogUtil createWithTextIcon(Context context, CharSequence text, int icon)
    {
        DialogUtil dialog = new DialogUtil(context, true);
        dialog.setTitle(text);

        if (icon != 0)
            dialog.setTitleIcon(0, 0, 0, icon, true);

        TextView textView = dialog.layout.findViewById(ViewIds.titleText);
        float factor = context.getResources().getDisplayMetrics().density;
        if (icon != 0)
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(),
                                textView.getPaddingBottom() + (int) (5 * factor));
        else
        {
            int extra = (int) (10 * factor);
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop() + extra, textView.getPaddingRight(),
                    textView.getPaddingBottom() + extra);
        }
        dialog.show(true);

        return dialog;
    }

    /**
     * Builds a vertical list of caption buttons. Call it before adding any other button, or
     * makeVertical ignores the request. Each tap passes the wrapped Dialog and the item's index to
     * the listener, then closes the dialog.
     */
    public void setItems(String[] items, boolean scrollable, final DialogInterface.OnClickListener listener)
    {
        makeVertical(scrollable);
        for (int i = 0; i < items.length; i++)
        {
            final int pos = i;

            addButton(items[i], new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    if (listener != null)
                        listener.onClick(dialog, pos);
                }
            });
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        dialog.setOnDismissListener(listener);
    }

    /**
     * With gestureEnabled, any single tap outside the guard window plays a click on the layout and
     * closes the dialog. It reads showTime and clickDelay from this instance. Without it, the
     * detector is null and the dialog behaves like the one-argument constructor's.
     */
    public DialogUtil(Context context, boolean gestureEnabled)
    {
        this.context = context;
        dialog = new Dialog(context)
        {
            final GestureDetector detector = gestureEnabled ? new GestureDetector(context, new GestureDetector.OnGestureListener()
            {
                public boolean onDown(MotionEvent motionEvent)
                {
                    return false;
                }

                public void onShowPress(MotionEvent motionEvent)
                {
                }

                public boolean onSingleTapUp(MotionEvent motionEvent)
                {
                    if (System.currentTimeMillis() < showTime + (clickDelay ? 1000: 100))
                        return true;

                    if (layout != null)
                        layout.playSoundEffect(SoundEffectConstants.CLICK);
                    dismiss();
                    return true;
                }

                public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
                {
                    return false;
                }

                public void onLongPress(MotionEvent motionEvent)
                {
                }

                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1)
                {
                    return false;
                }
            }): null;

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev)
            {
                if (detector != null)
                    detector.onTouchEvent(ev);
                return super.dispatchTouchEvent(ev);
            }
        };
        initLayout();
    }
}
