/*
 * Builds the app's styled dialogs on top of android.app.Dialog, either through one-shot static
 * helpers (a progress dialog, a decorated text dialog) or through a CustomDialog instance that
 * inflates a template, collects a title, message, content and buttons, and then shows them.
 * Instance use needs an order: initViews runs first (through the Context constructor or create),
 * setContent comes before makeButtonsVertical if the buttons should take the content width, and
 * makeButtonsVertical comes before any addButton. The flags hasText, hasImageButton,
 * verticalButtons and loading are set while the dialog is built, and addButton and show read them
 * to size the text area and the buttons. Every path that shows a dialog calls setupDialog before
 * setContentView, because a window feature can only be requested before content is added.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.jcross.R;
import com.mimeno.jcross.UApp;
import com.mimeno.views.LimitedLinearLayout;
import com.mimeno.views.TypeWriteTextView;

/**
 * Wraps one android.app.Dialog and forwards cancel and dismiss to it, so callers can pass an
 * instance wherever a DialogInterface is expected.
 */
public class CustomDialog implements DialogInterface
{
    public Context context;
    /**
     * Must be assigned before initViews' views are shown; the Context constructor and create both
     * set it, while the no-argument constructor leaves it null.
     */
    public Dialog dialog;
    /**
     * Inflated by initViews from the dialog template; every instance method that finds child views
     * through it fails if initViews has not run.
     */
    public LimitedLinearLayout rootLayout;
    public LinearLayout buttonsHolder;
    /**
     * Build-time flags that show reads: hasImageButton and hasText are set by addButton and by
     * setTitle or setMessage, and verticalButtons is set only by makeButtonsVertical.
     */
    public boolean hasImageButton, verticalButtons, loading, hasText;
    /**
     * Wall-clock milliseconds recorded by show just before the dialog is displayed.
     */
    public long shownAt;
    /**
     * Holds the resolved width from setContent, which may be a pixel size or a negative layout
     * constant; makeButtonsVertical uses it only when it is positive.
     */
    public int contentWidth;

    public CustomDialog(Context context)
    {
        this.context = context;
        dialog = new Dialog(context);
        initViews();
    }

    /**
     * Leaves context, dialog and every view null; create relies on this to assign the fields
     * itself before calling initViews.
     */
    public CustomDialog()
    {
    }

    /**
     * The single cancelable flag controls both the back key and outside touches; a null or empty
     * text keeps whatever message the progress layout already has.
     */
    public static Dialog createProgressDialog(Context context, String text, boolean cancelable)
    {
        Dialog dialog = new Dialog(context);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootLayout = layoutInflater.inflate(R.layout.dlg_progr, null);
        if (!TextUtils.isEmpty(text))
        {
            TextView textView = (TextView)rootLayout.findViewById(R.id.textMessage);
            textView.setText(text);
        }
        // Runs before setContentView because setupDialog requests FEATURE_NO_TITLE, which Android
        // rejects once content has been added.
        setupDialog(dialog, cancelable, cancelable);
        dialog.setContentView(rootLayout);
        return dialog;
    }

    /**
     * Caps the dialog height at the content height minus 96 dp, but never below 400 dp nor above
     * that height. Example at density 2: a 1000 px height gives max(1000-192, 800) = 808 px, while
     * an 800 px height gives 800 px.
     */
    public static void limitHeight(Activity activity, LimitedLinearLayout rootLayout)
    {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null)
        {
            int height = contentView.getHeight();

            // On Android 15 and later the content area can extend under the system bars and
            // cutout, so their top and bottom insets are subtracted to measure only the usable
            // height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) // Android 15
            {
                WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
                if (windowInsets != null)
                {
                    Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    height -= insets.top + insets.bottom;
                }
            }

            // The height is 0 before the content view is laid out. In that case no limit is set.
            if (height > 0)
            {
                float scale = activity.getResources().getDisplayMetrics().density;
                rootLayout.setMaxHeight((int)Math.min(height, Math.max(height - 96 * scale, 400 * scale)));
            }
        }
    }

    /**
     * Removes the dimmed backdrop behind an already created dialog; a dialog without a window is
     * left untouched.
     */
    public static void clearDimming(Dialog dialog)
    {
        Window window = dialog.getWindow();
        if (window != null)
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Updates the description only while the dialog is showing and only when the view found is a
     * TextView; otherwise the message is silently dropped.
     */
    public static void setDescription(Dialog dialog, String message)
    {
        if (dialog != null)
        {
            if (dialog.isShowing())
            {
                {
                    View view = dialog.findViewById(R.id.textDesc);
                    if (view != null && view instanceof TextView)
                    {
                        ((TextView)view).setText(message);
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    // letter duration depends on text length and language
    static public void typeWrite(TypeWriteTextView textView, CharSequence text)
    {
        // Letter duration passed to the view. Example: "Hi" gets 70 in any language, a
        // 20-character text gets 60 in Japanese, 70 in Chinese and 30 otherwise; a null text takes
        // the language branch.
        int l;
        if (text != null && text.length() < 8)
            l = 70;
        else
        {
            String lang = UApp.instance.language;
            if (CommonUtils.equalsOrBothEmpty(lang, "ja"))
                l = 60;
            else
                if (CommonUtils.equalsOrBothEmpty(lang, "zh"))
                    l = 70;
                else
                    l = 30;
        }

        textView.setLetterDuration(l);
        textView.setTypeWriteText(text);
    }

    /**
     * Makes the window fullscreen with a transparent background so only the inflated layout's own
     * drawing is visible, then applies the two cancel settings independently.
     */
    public static void setupDialog(Dialog dialog, boolean cancelable, boolean cancelOnOutsideTouch)
    {
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnOutsideTouch);
    }

    /**
     * Inflates the decorated layout, fills the title, text, icon and optional content view, picks
     * the Dialog class, shows it at once and returns it. Empty title or text hides the matching
     * view instead of showing a blank line.
     */
    public static Dialog showDecoratedDialog(Activity context, CharSequence text, boolean leftAligned, String title, boolean cancelable, boolean useSmallFont, boolean dialogIsLinkified, int iconId, View content, boolean withScrollButton, int dialogWidthId, boolean limitDialogHeight, boolean disallowCancel, boolean addBorders, String topObjTag)
    {
        Dialog dialog;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LimitedLinearLayout rootLayout = (LimitedLinearLayout)layoutInflater.inflate(R.layout.dlg_decor, null);

        // The tag marks the root view so other code can find this dialog's layout by tag.
        if (topObjTag != null)
            rootLayout.setTag(topObjTag);

        UApp.applyViewStyle(rootLayout, false);

        if (content != null)
        {
            ViewGroup contentHolder = (ViewGroup) rootLayout.findViewById(R.id.contentHolder);
            // Index 0 places the caller's view ahead of any children the layout already has in the
            // holder.
            contentHolder.addView(content, 0);
        }

        // dialogWidthId is a dimension resource id; 0 keeps the layout's own width for the outer
        // holder.
        if (dialogWidthId != 0)
        {
            ViewGroup allHolder = rootLayout.findViewById(R.id.allHolder);
            ViewGroup.LayoutParams params = allHolder.getLayoutParams();
            params.width = (int)context.getResources().getDimension(dialogWidthId);
            allHolder.setLayoutParams(params);
        }

        TextView textName = (TextView)rootLayout.findViewById(R.id.textName);
        TextView textDesc = (TextView)rootLayout.findViewById(R.id.textDesc);
        View btnOk = rootLayout.findViewById(R.id.btnOk);

        if (TextUtils.isEmpty(title))
            textName.setVisibility(View.GONE);
        else
            textName.setText(title);

        if (TextUtils.isEmpty(text))
            textDesc.setVisibility(View.GONE);
        else
        {
            if (useSmallFont)
                textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.dlg_info_small_text_sz));

            if (leftAligned)
                textDesc.setGravity(Gravity.LEFT);

            textDesc.setText(text);

            if (addBorders)
            {
                // Adds 15 dp of padding on all four sides; at density 2 that is 30 px each.
                int px = (int)(15*context.getResources().getDisplayMetrics().density);
                textDesc.setPadding(px,px,px,px);
            }
        }

        if (iconId != 0)
        {
            ImageView iconBottom = (ImageView) rootLayout.findViewById(R.id.iconBottom);
            iconBottom.setImageResource(iconId);
            iconBottom.setVisibility(View.VISIBLE);
        }

        // Makes links in the text clickable; it is applied even when the text view is hidden.
        if (dialogIsLinkified)
            textDesc.setMovementMethod(LinkMovementMethod.getInstance());

        // The scroll button appears only for cancelable dialogs that ask for it, and the scroll
        // view is made non-focusable.
        if (cancelable && withScrollButton)
        {
            View imgScroll = rootLayout.findViewById(R.id.imgScroll);
            imgScroll.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scroll);
            scrollView.setFocusable(false);
            imgScroll.setOnClickListener(new ClickHandler3(13, scrollView, context, false));
        }

        if (limitDialogHeight)
            limitHeight(context, rootLayout);

        // A plain Dialog is used when the dialog is cancelable or cancelling is explicitly
        // disallowed; only the remaining case gets a ManagedDialog tied to the activity and root
        // layout.
        if (cancelable || disallowCancel)
            dialog = new Dialog(context);
        else
            dialog = new ManagedDialog(context, context, rootLayout);

        // The OK button exists only on cancelable dialogs; otherwise it is removed from the layout
        // with GONE.
        if (cancelable)
            btnOk.setOnClickListener(new DismissListener2(dialog, 16));
        else
        {
            btnOk.setVisibility(View.GONE);
        }

        // Unlike the cancelable argument, the window itself is always set up as cancelable by back
        // key and outside touch here.
        setupDialog(dialog, true, true);
        BaseActivity.enableSoundFxReqByPref(rootLayout);
        dialog.setContentView(rootLayout);
        dialog.show();

        return dialog;
    }

    /**
     * Builds an instance by hand instead of through the Context constructor because the
     * ManagedDialog needs the instance itself, then shows it immediately as cancelable with only a
     * title.
     */
    public static CustomDialog create(Context context, CharSequence title, int iconId)
    {
        CustomDialog cd = new CustomDialog();

        // context must be set before initViews, which uses it to get the layout inflater.
        cd.context = context;
        cd.dialog = new ManagedDialog(cd, context, context);
        cd.initViews();

        cd.setTitle(title);

        if (iconId != 0)
        {
            TextView textTitle = cd.rootLayout.findViewById(R.id.textTitle);
            // Draws the icon below the title text, with 5 dp between text and image.
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, iconId);
            textTitle.setCompoundDrawablePadding((int)(5 * context.getResources().getDisplayMetrics().density));
        }

        // padding
        {
            TextView textTitle = cd.rootLayout.findViewById(R.id.textTitle);
            float scale = context.getResources().getDisplayMetrics().density;
            int px;

            // With an icon only the bottom padding grows by 5 dp; without one, top and bottom each
            // grow by 10 dp, for example 20 px each at density 2.
            if (iconId != 0)
                textTitle.setPadding(textTitle.getPaddingLeft(),textTitle.getPaddingTop(),textTitle.getPaddingRight(),textTitle.getPaddingBottom() + (int)(5*scale)); // +5 dp under bottom image
            else
            {
                px = (int)(10*scale);
                textTitle.setPadding(textTitle.getPaddingLeft(),textTitle.getPaddingTop() + px,textTitle.getPaddingRight(),textTitle.getPaddingBottom() + px); // +10 dp
            }
        }


        cd.show(true);
        return cd;
    }

    public static void showMessage(Context context, int resId)
    {
        create(context, context.getString(resId), 0);
    }

    public final View addButtonRes(int resId, View.OnClickListener clickListener)
    {
        return addButton(context.getString(resId), 0, true, clickListener);
    }

    /**
     * Adds one button to buttonsHolder and returns it. An image-only button is made only when
     * imageResId is nonzero and text is null; a nonzero imageResId with text becomes a left icon
     * on a text button.
     */
    public final View addButton(String text, int imageResId, boolean useDefaultOnClick, View.OnClickListener clickListener)
    {
        Context context = this.context;
        LinearLayout buttonsHolder = this.buttonsHolder;
        View button;
        boolean isFirst = buttonsHolder.getChildCount() == 0;

        // The first button reveals the buttons area, which the template otherwise keeps hidden.
        if (isFirst)
            rootLayout.findViewById(R.id.buttonsHolder).setVisibility(View.VISIBLE);

        // layout inflater
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean isImageButton = imageResId != 0 && text == null;
        if (isImageButton)
        {
            hasImageButton = true;
            ImageView imgView = (ImageView)layoutInflater.inflate(R.layout.dlg_templ_img_btn, null);
            imgView.setImageResource(imageResId);
            button = imgView;
        }
        else // normal button
        {
            Button btn = (Button)layoutInflater.inflate(R.layout.dlg_templ_btn, null);

            // Horizontal text buttons share one row, so each is kept to a single line; vertical
            // buttons may wrap.
            if (!verticalButtons)
                btn.setMaxLines(1);

            btn.setText(text);

            if (imageResId != 0)
                btn.setCompoundDrawablesWithIntrinsicBounds(imageResId, 0,0,0);

            button = btn;
        }

        LinearLayout.LayoutParams p;

        // Vertical buttons fill the width; horizontal image buttons get a fixed size, while
        // horizontal text buttons use width 0 and weight 1 so they split the remaining row space
        // equally.
        if (verticalButtons)
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        else
        {
            if (isImageButton)
                p = new LinearLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.mediator_btn_w), (int)context.getResources().getDimension(R.dimen.std_btn_min_height), 0);
            else
                p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }

        // Spacing goes only before the second and later buttons: 5 dp above in a column, 10 dp to
        // the left in a row.
        if (!isFirst)
        {
            float scale = context.getResources().getDisplayMetrics().density;

            if (verticalButtons)
                p.topMargin = (int)(5*scale);
            else
                p.leftMargin = (int)(10*scale); // 10dp between buttons
        }

        button.setLayoutParams(p);
        button.setOnClickListener(new ClickAction(3, this, clickListener, useDefaultOnClick));

        // While loading, a new button starts out not clickable.
        if (loading)
            button.setClickable(false);

        buttonsHolder.addView(button);
        return button;
    }

    @Override
    public final void cancel()
    {
        dialog.cancel();
    }

    /**
     * Inflates the template and caches the root and buttons holder; contentView points at the same
     * root layout.
     */
    public final void initViews()
    {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LimitedLinearLayout)layoutInflater.inflate(R.layout.dlg_templ, null);
        contentView = rootLayout;
        buttonsHolder = (LinearLayout)rootLayout.findViewById(R.id.buttonsHolder);
    }

    @Override
    public final void dismiss()
    {
        dialog.dismiss();
    }

    /**
     * Does nothing once any button exists, because addButton has already chosen row layout params
     * for those buttons from verticalButtons.
     */
    public final void makeButtonsVertical()
    {
        Context context = this.context;
        LinearLayout buttonsHolder = this.buttonsHolder;
        if (buttonsHolder.getChildCount() > 0)
            return;

        verticalButtons = true;
        buttonsHolder.setOrientation(LinearLayout.VERTICAL);

        {
            ViewGroup.LayoutParams params = buttonsHolder.getLayoutParams();
            {
                // A contentWidth of WRAP_CONTENT or MATCH_PARENT is negative, so in those cases
                // the column falls back to the default dialog width.
                int w = contentWidth > 0 ? contentWidth : (int)context.getResources().getDimension(R.dimen.dlg_min_w);
                params.width = w;
            }

            buttonsHolder.setLayoutParams(params);

        }
    }

    /**
     * Reveals both the text holder and the message view, and sets hasText so show reserves height
     * for the text.
     */
    public final void setMessage(String message)
    {
        rootLayout.findViewById(R.id.textHolder).setVisibility(View.VISIBLE);
        TextView textView = (TextView)rootLayout.findViewById(R.id.textMessage);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        hasText = true;
    }

    public final void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
    {
        dialog.setOnDismissListener(onDismissListener);
    }

    public final void setTitleRes(int resId)
    {
        setTitle(context.getString(resId));
    }

    public final void setTitle(CharSequence title)
    {
        rootLayout.findViewById(R.id.textHolder).setVisibility(View.VISIBLE);
        TextView textView = (TextView)rootLayout.findViewById(R.id.textTitle);
        textView.setVisibility(View.VISIBLE);
        textView.setText(title);
        hasText = true;
    }

    public final void setTitleMovementMethod(MovementMethod movementMethod)
    {
        ((TextView)rootLayout.findViewById(R.id.textTitle)).setMovementMethod(movementMethod);
    }

    /**
     * Replaces the title's padding with 10 dp on left and right and none on top or bottom,
     * discarding any padding set earlier by create.
     */
    public final void applyTitlePadding()
    {
        TextView textTitle = rootLayout.findViewById(R.id.textTitle);
        float scale = context.getResources().getDisplayMetrics().density;
        int hpx = (int)(10*scale);
        textTitle.setPadding(hpx, 0, hpx, 0);
    }

    /**
     * Replaces any earlier content, since the holder is cleared first, and sizes the holder, the
     * optional scroll view and the view to the same resolved width.
     */
    public final void setContent(int contentWidth, View view, boolean useScrollView)
    {
        Context context = this.context;

        // 0: default width, 2: extended width, -1: wrap content, otherwise: match parent
        switch (contentWidth)
        {
            case 0:
                contentWidth = (int) context.getResources().getDimension(R.dimen.dlg_min_w);
                break;

            case 2:
                contentWidth = (int) context.getResources().getDimension(R.dimen.dlg_ext_w);
                break;

            case -1:
                contentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;

            // Any value other than 0, 2 and -1, including 1, gives a full-width holder.
            default:
                contentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
        }

        this.contentWidth = contentWidth;

        ViewGroup contentHolder = (ViewGroup)rootLayout.findViewById(R.id.contentHolder);
        contentHolder.removeAllViews();

        {
            ViewGroup.LayoutParams params = contentHolder.getLayoutParams();
            params.width = contentWidth;
            contentHolder.setLayoutParams(params);
        }

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (useScrollView)
        {
            ScrollView scrollView = new ScrollView(context);
            scrollView.setFocusable(false);
            contentHolder.addView(scrollView, new ViewGroup.LayoutParams(contentWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            scrollView.addView(view, lp);
        }
        else
            contentHolder.addView(view, lp);

        contentHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Finishes layout from the collected flags, applies the window setup, attaches the root layout
     * and shows the dialog.
     */
    public final void show(boolean cancelable)
    {
        Context context = this.context;
        Dialog dialog = this.dialog;
        shownAt = System.currentTimeMillis();

        if (hasText && !verticalButtons)
        {
            LinearLayout textHolder = (LinearLayout)rootLayout.findViewById(R.id.textHolder);
            TextView textView = (TextView)rootLayout.findViewById(R.id.textTitle);

            // Reserves room for two title lines measured with a fresh Paint at the title's text
            // size; if one line measures 30 px, the holder gets at least 60 px plus the title's
            // top and bottom padding.
            float h = textView.getTextSize();
            Paint paint = new Paint();
            paint.setTextSize(h);

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            int hh = (int)(fontMetrics.bottom - fontMetrics.top + fontMetrics.leading);
            int textHeight = hh*2; // 2 lines

            textHolder.setMinimumHeight(textHeight + textView.getPaddingTop() + textView.getPaddingBottom());

            // single button, aligned to the left or right edge
            if (buttonsHolder.getChildCount() == 1)
            {
                boolean leftHandedMode = UApp.instance.getPrefBoolean("LEFT_HANDED", false);
                buttonsHolder.setGravity(((leftHandedMode) ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
                View button = buttonsHolder.getChildAt(0);
                button.setMinimumWidth((int)context.getResources().getDimension(R.dimen.dlg_single_btn_w));
                button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        // When any image button exists in a row, every button in it, text buttons included, is set
        // to the standard button height so the row lines up.
        if (hasImageButton && !verticalButtons)
        {
            int h = (int)context.getResources().getDimension(R.dimen.std_btn_min_height);

            for (int i = 0, cnt = buttonsHolder.getChildCount(); i < cnt; i++)
            {
                View button = buttonsHolder.getChildAt(i);
                button.getLayoutParams().height = h;
                button.requestLayout();
            }
        }

        // Must stay before setContentView for the same window-feature reason as in
        // createProgressDialog.
        setupDialog(dialog, cancelable, cancelable);
        BaseActivity.enableSoundFxReqByPref(rootLayout);
        dialog.setContentView(rootLayout);
        dialog.show();

        // While loading, a deferred task on this instance is posted to run one second after the
        // dialog is shown.
        if (loading)
            rootLayout.postDelayed(new DeferredTask(7, this), 1000);
    }

    // ---- the names other screens use for the members above -------------------------------------------------------
    public View contentView;
    public View container;
    public int iconMarginDp;

    public static Dialog createProgress(Context context, String text, boolean cancelable) { return createProgressDialog(context, text, cancelable); }
    public static void prepareView(Activity activity, LimitedLinearLayout rootLayout) { limitHeight(activity, rootLayout); }
    public static void applyMaxSize(Activity activity, LimitedLinearLayout rootLayout) { limitHeight(activity, rootLayout); }
    public static void setup(Dialog dialog, boolean cancelable, boolean cancelOnOutsideTouch) { setupDialog(dialog, cancelable, cancelOnOutsideTouch); }
    public static void setupWindow(Dialog dialog, boolean cancelable, boolean cancelOnOutsideTouch) { setupDialog(dialog, cancelable, cancelOnOutsideTouch); }
    public static void typeText(TypeWriteTextView textView, CharSequence text) { typeWrite(textView, text); }
    public static void setText(TypeWriteTextView textView, CharSequence text) { typeWrite(textView, text); }
    /**
     * Any nonzero duration becomes true for UApp.showToast, and 0 becomes false.
     */
    public static void showToast(Context context, String text, int duration) { UApp.showToast(context, text, duration != 0); }
    public static CustomDialog showMessage(Context context, CharSequence text) { return create(context, text, 0); }
    public static Dialog showText(Activity context, CharSequence text, boolean leftAligned, String title, boolean cancelable, boolean useSmallFont, boolean dialogIsLinkified, int iconId, View content, boolean withScrollButton, int dialogWidthId, boolean limitDialogHeight, boolean disallowCancel, boolean addBorders, String topObjTag) {
        return showDecoratedDialog(context, text, leftAligned, title, cancelable, useSmallFont, dialogIsLinkified, iconId, content, withScrollButton, dialogWidthId, limitDialogHeight, disallowCancel, addBorders, topObjTag);
    }
    public final View addButton(int resId, View.OnClickListener clickListener) { return addButtonRes(resId, clickListener); }
    /**
     * Passes null text so addButton takes the image-only branch when imageResId is nonzero.
     */
    public final View addImageButton(int imageResId, View.OnClickListener clickListener) { return addButton(null, imageResId, true, clickListener); }
    public final void setBody(int contentWidth, View view, boolean useScrollView) { setContent(contentWidth, view, useScrollView); }
    public final void display(boolean cancelable) { show(cancelable); }
    public final void setDismissListener(DialogInterface.OnDismissListener l) { setOnDismissListener(l); }
    public final void setOnDismiss(DialogInterface.OnDismissListener l) { setOnDismissListener(l); }
}
