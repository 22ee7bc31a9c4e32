/*
 * Wraps an Android Dialog around an inflated template that callers fill step by step with a title,
 * a message, optional custom content and a row or column of buttons. show() then applies the final
 * sizing and hands the template to the window. Static helpers set up bare dialogs (no title,
 * transparent background, fullscreen flag), build info and progress dialogs, and adjust dialogs
 * that are already showing through their view ids. applyMarkup turns bracket tags in a
 * SpannableStringBuilder into spans, using findCloseTag, findLineEnd, resolveResourceId and the
 * span classes at the end. BottomDialog is a lighter panel placed inside a RelativeLayout instead
 * of its own dialog.
 */
package com.mimeno.jcross;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mimeno.util.Spanut;
import com.mimeno.util.Util;
import com.mimeno.views.LimitedLinearLayout;

import unnamed.BaseActivity;

import java.lang.ref.WeakReference;

/**
 * The setters and addButton fill the template before show(). Most setters only change the inflated
 * views and can run in any order, but each button's layout is fixed when that button is added.
 */
public class UDialog implements DialogInterface
{
	Context context;
	Dialog dialog;
	View contentView;
	/**
	 * Set once setTitle or setMessage reveals the text area; show() then gives that area a minimum
	 * height of two title lines and aligns a lone button.
	 */
	boolean textShown;
	/**
	 * Set by layoutButtonsVertically and read by addButton as each button is created, so buttons
	 * added before the switch keep horizontal weights and single-line labels.
	 */
	boolean buttonsVertical;
	/**
	 * Makes show() give every button in a horizontal row the image button height.
	 */
	boolean hasImageButtons;
	/**
	 * When true, clicks are ignored for 1000 ms after show() instead of 100 ms, and buttons added
	 * afterwards start unclickable until show() enables them again.
	 */
	boolean clickDelayed;
	/**
	 * Pixel width or a LayoutParams constant chosen in setContentView; it stays 0 until that call,
	 * and layoutButtonsVertically treats 0 like any other non-positive value.
	 */
	private int width;
	/**
	 * Stamped by show(); zero means never shown, and the click guard in addButton measures from
	 * it.
	 */
	long lastShownTime;
	
	public UDialog(Context context)
	{
		this.context = context;
		// The Dialog exists from construction, so dismiss, cancel and setOnDismissListener can
		// reach it before show() configures and fills it.
		dialog = new Dialog(context);
		inflateLayout();
	}
	
	private void inflateLayout()
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; show() later gives this root to the Dialog, and every setter
		// looks up its child views here.
		contentView = inflater.inflate(R.layout.dlg_templ, null);
	}
	
	void setTitle(CharSequence title)
	{
		// Title and message share the textHolder container, which is revealed by whichever setter
		// runs first.
		contentView.findViewById(R.id.textHolder).setVisibility(View.VISIBLE);
		TextView titleView = (TextView)contentView.findViewById(R.id.textTitle);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		textShown = true;
	}
	
	void setTitle(int stringId)
	{
		setTitle(context.getString(stringId));
	}

	void setTitleMovementMethod(MovementMethod mm)
	{
		TextView titleView = (TextView)contentView.findViewById(R.id.textTitle);
		titleView.setMovementMethod(mm);
	}
	
	void setTitleBold()
	{
		TextView titleView = (TextView)contentView.findViewById(R.id.textTitle);
		titleView.setTypeface(null, Typeface.BOLD);
	}
	
	/**
	 * Example: at density 2.0 this gives 20 px left and right and 10 px top and bottom.
	 */
	void setTitlePadding()
	{
		TextView titleView = (TextView)contentView.findViewById(R.id.textTitle);
		float dp = context.getResources().getDisplayMetrics().density;
		int pdx = (int)(dp * 10);
		int pdy = (int)(dp * 5);
		titleView.setPadding(pdx, pdy, pdx, pdy);
	}
	
	void setMessage(CharSequence message)
	{
		contentView.findViewById(R.id.textHolder).setVisibility(View.VISIBLE);
		TextView messageView = (TextView)contentView.findViewById(R.id.textMessage);
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(message);
		textShown = true;
	}
	
	/**
	 * Searches the whole template, including any content added through setContentView.
	 */
	View findViewById(int id)
	{
		return contentView.findViewById(id);
	}
	
	void setMessageGravity(int gravity)
	{
		TextView messageView = (TextView)contentView.findViewById(R.id.textMessage);
		messageView.setGravity(gravity);
	}
	
	void setMessage(int stringId)
	{
		setMessage(context.getString(stringId));
	}
	
	void setMessageTextSize(float sizePx)
	{
		TextView messageView = (TextView)contentView.findViewById(R.id.textMessage);
		messageView.setTextSize(sizePx);
	}
	
	/**
	 * The arguments are drawable resource ids, with 0 meaning none; applyPadding adds a 5 dp gap
	 * between the icon and the text.
	 */
	void setTitleDrawables(int left, int top, int right, int bottom, boolean applyPadding)
	{
		TextView titleView = (TextView)contentView.findViewById(R.id.textTitle);
		titleView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		if(applyPadding) {
			float dp = context.getResources().getDisplayMetrics().density;
			int pdd = (int)(dp * 5);
			titleView.setCompoundDrawablePadding(pdd);
		}
	}
	
	void setMessageDrawables(int left, int top, int right, int bottom, boolean applyPadding)
	{
		TextView messageView = (TextView)contentView.findViewById(R.id.textMessage);
		messageView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		if(applyPadding) {
			float dp = context.getResources().getDisplayMetrics().density;
			int pdd = (int)(dp * 5);
			messageView.setCompoundDrawablePadding(pdd);
		}
	}
	
	/**
	 * width is a code: 0 picks dlg_min_w, 2 picks dlg_ext_w, -1 means wrap content and any other
	 * value means match parent. The result is stored for layoutButtonsVertically and applied to
	 * the content holder. Earlier custom content is removed first, so a second call replaces the
	 * content instead of appending to it.
	 */
	void setContentView(View contentView, int width, boolean addScrollView)
	{
		this.width = width == 0 ? (int)context.getResources().getDimension(R.dimen.dlg_min_w) :
				width == 2 ? (int)context.getResources().getDimension(R.dimen.dlg_ext_w) :
				width == -1 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;

		ViewGroup contentParent = (ViewGroup)this.contentView.findViewById(R.id.contentHolder);
		contentParent.removeAllViews();
		ViewGroup.LayoutParams p0 = contentParent.getLayoutParams();
		p0.width = this.width;
		contentParent.setLayoutParams(p0);
		
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(this.width, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// With a ScrollView the caller's view becomes its only child, so tall content scrolls
		// within the holder's width.
		if(addScrollView) {
			ScrollView scroll = new ScrollView(context);
			contentParent.addView(scroll, new ViewGroup.LayoutParams(this.width, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			scroll.addView(contentView, p);
		} else {
			contentParent.addView(contentView, p);
		}
		contentParent.setVisibility(View.VISIBLE);
	}
	
	void setMinHeight(int height)
	{
		this.contentView.setMinimumHeight(height);
	}
	
	/**
	 * Call this before adding buttons, because addButton picks layout params and line limits from
	 * buttonsVertical at the moment each button is added.
	 */
	void layoutButtonsVertically()
	{
		buttonsVertical = true;
		LinearLayout buttonsHolder = (LinearLayout)contentView.findViewById(R.id.buttonsHolder);
		buttonsHolder.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams pb = buttonsHolder.getLayoutParams();
		// A non-positive width (unset, wrap or match) falls back to dlg_min_w, so a vertical list
		// always gets a definite pixel width.
		pb.width = width > 0 ? width : (int)context.getResources().getDimension(R.dimen.dlg_min_w);
		buttonsHolder.setLayoutParams(pb);
	}
	
	void setClickDelayed(boolean delayed)
	{
		clickDelayed = delayed;
	}
	
	/**
	 * imageResId 0 makes a text button. Any other value makes an image button from its own
	 * template and sets hasImageButtons for show().
	 */
	View addButton(final CharSequence label, int imageResId, final boolean closeOnClick, 
			final View.OnClickListener l)
	{
		View b;
		LinearLayout buttons = (LinearLayout)contentView.findViewById(R.id.buttonsHolder);
		// Only buttons after the first receive a margin, so space appears between buttons and
		// never before the first one.
		final boolean first = buttons.getChildCount() == 0;
		if(first) {
			buttons.setVisibility(View.VISIBLE);
		}
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		boolean imgButton = imageResId != 0;
		if(imgButton) {
			hasImageButtons = true;
			b = inflater.inflate(R.layout.dlg_templ_img_btn, null);
			((ImageView)b).setImageResource(imageResId);
		} else {
			b = inflater.inflate(R.layout.dlg_templ_btn, null);
			if(!buttonsVertical) {
				Button tb = (Button)b;
				// Horizontal text buttons share one row, so their labels are kept to a single
				// line; vertical ones may wrap.
				tb.setMaxLines(1);
			}
			((Button)b).setText(label);
		}
		
		LinearLayout.LayoutParams p;
		// Vertical buttons fill the width. Horizontal text buttons split the row equally through
		// width 0 and weight 1, while image buttons get a fixed size and no weight.
		if(buttonsVertical) {
			p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		} else {
			if(imgButton) {
				p = new LinearLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.mediator_btn_w), 
						(int)context.getResources().getDimension(R.dimen.std_btn_min_height), 0f);
			} else {
				p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
			}
		}
		if(!first) {
			float dp = context.getResources().getDisplayMetrics().density;
			if(buttonsVertical) {
				p.topMargin = (int)(dp * 5);
			} else {
				p.leftMargin = (int)(dp * 10);
			}
		}
		b.setLayoutParams(p);
		b.setOnClickListener(new View.OnClickListener() {
			// The caller's listener runs first, then the dialog is dismissed when closeOnClick is
			// set. The time check drops taps within 100 ms of show(), or within 1000 ms with
			// clickDelayed. Example: shown at t, a tap at t+150 ms runs normally, but with
			// clickDelayed it is dropped until t+1000 ms. Before any show(), lastShownTime is 0,
			// so no tap is filtered.
			public void onClick(View v)
			{
				// prevent double-click
				if(System.currentTimeMillis() < lastShownTime + (clickDelayed ? 1000 : 100)) {
					return;
				}
				if(l != null) {
					l.onClick(v);
				}
				if(closeOnClick) {
					dialog.dismiss();
				}
			}
		});
		// Paired with the delayed runnable in show(), which makes every button clickable again
		// 1000 ms after the dialog appears.
		if(clickDelayed) {
			b.setClickable(false);
		}
		buttons.addView(b);
		return b;
	}

	View addButton(String label, View.OnClickListener l)
	{
		return addButton(label, 0, true, l);
	}

	View addButton(int labelResId, View.OnClickListener l)
	{
		return addButton(context.getString(labelResId), l);
	}

	View addImageButton(int imageResId, boolean closeOnClick, View.OnClickListener l)
	{
		return addButton(null, imageResId, closeOnClick, l);
	}
	
	/**
	 * Switches to vertical layout before adding, so every item gets a full-width button. Each
	 * click reports its array index to listener and also dismisses the dialog, because the
	 * two-argument addButton closes on click.
	 */
	void addButtonList(String[] items, final DialogInterface.OnClickListener listener)
	{
		layoutButtonsVertically();
		for(int i = 0; i < items.length; i++) {
			final int index = i;
			addButton(items[i], new View.OnClickListener() {
				public void onClick(View v)
				{
					if(listener != null) {
						listener.onClick(dialog, index);
					}
				}
			});
		}
	}
	
	/**
	 * cancelable controls both the back key and outside taps through configureDialog. The size
	 * adjustments below run on every call, before the content view is attached.
	 */
	public void show(boolean cancelable)
	{
		lastShownTime = System.currentTimeMillis();

		if(textShown && !buttonsVertical) {
			final LinearLayout textHolder = 
					(LinearLayout)contentView.findViewById(R.id.textHolder);
			TextView textView = (TextView)contentView.findViewById(R.id.textTitle);
			float textSize = textView.getTextSize();
			Paint paint = new Paint();
			paint.setTextSize(textSize);
			Paint.FontMetrics fm = paint.getFontMetrics();
			// The cast applies to one line height before doubling; e.g. a font line of 30.6 px
			// becomes 30, which gives 60 px plus the title's top and bottom padding.
			textHolder.setMinimumHeight(2 * (int)(fm.bottom - fm.top + fm.leading) + 
					textView.getPaddingTop() + textView.getPaddingBottom());
			
			// single button aligned to the preferred hand side
			LinearLayout buttonsHolder = 
					(LinearLayout)contentView.findViewById(R.id.buttonsHolder);
			// The lone button loses its weight-1 params and wraps its content, with at least
			// dlg_single_btn_w, so gravity can push it to the left or right edge.
			if(buttonsHolder.getChildCount() == 1) {
				boolean lefth = UApp.prefs.getBoolean("LEFT_HANDED", false);
				buttonsHolder.setGravity((lefth ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
				View singleButton = buttonsHolder.getChildAt(0);
				singleButton.setMinimumWidth((int)context.getResources().getDimension(R.dimen.dlg_single_btn_w));
				singleButton.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		}
		// Every child of a horizontal row that holds any image button is set to
		// std_btn_min_height, so text and image buttons share one height.
		if(hasImageButtons && !buttonsVertical) {
			int sz = (int)context.getResources().getDimension(R.dimen.std_btn_min_height);
			final LinearLayout buttonsHolder = 
					(LinearLayout)contentView.findViewById(R.id.buttonsHolder);
			for(int i = 0; i < buttonsHolder.getChildCount(); i++) {
				View v = buttonsHolder.getChildAt(i);
				v.getLayoutParams().height = sz;
				v.requestLayout();
			}
		}
		
		// configureDialog has to come before setContentView, because requestWindowFeature is only
		// accepted before content is added to the window.
		configureDialog(dialog, cancelable);
		BaseActivity.prepareDialogView(contentView);
		dialog.setContentView(contentView);
		dialog.show();
		if(clickDelayed) {
			// Re-enables the buttons that addButton made unclickable; the 1000 ms matches the
			// click guard window used with clickDelayed.
			contentView.postDelayed(new Runnable() {
				public void run()
				{
					LinearLayout buttonsHolder = 
							(LinearLayout)contentView.findViewById(R.id.buttonsHolder);
					for(int i = 0, ec = buttonsHolder.getChildCount(); i < ec; i++) {
						buttonsHolder.getChildAt(i).setClickable(true);
					}
				}
			}, 1000);
		}
	}
	
	public void dismiss()
	{
		dialog.dismiss();
	}
	
	public void cancel()
	{
		dialog.cancel();
	}
	
	public boolean isShowing()
	{
		return dialog.isShowing();
	}
	
	// when the dialog was never shown, lastShownTime = 0
	public boolean isShowingOrNeverShown()
	{
		return lastShownTime == 0 || dialog.isShowing();
	}
	
	public void setOnDismissListener(OnDismissListener l)
	{
		dialog.setOnDismissListener(l);
	}
	
	// static util
	
	// Beware, this will automatically hide status bar!
	public static void configureDialog(Dialog dialog, boolean cancelable, boolean outsideClickCloses)
	{
		Window window = dialog.getWindow(); 
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A fully transparent window background leaves only the inflated layout's own decoration
		// visible.
		window.setBackgroundDrawable(new ColorDrawable(0x00000000));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(cancelable);
		// Only this overload separates outside taps from cancelable; the two-argument form passes
		// the same flag for both.
		dialog.setCanceledOnTouchOutside(outsideClickCloses);
	}

	public static void configureDialog(Dialog dialog, boolean cancelable)
	{
		configureDialog(dialog, cancelable, cancelable);
	}

	// simple creators

	public static UDialog createMessageDialog(Context context, CharSequence message)
	{
		// Creates, fills and shows in one step. The message goes into the title view rather than
		// the message view, and the single OK button closes the dialog.
		UDialog dialog = new UDialog(context);
		dialog.setTitle(message);
		dialog.addButton(R.string.Ok, null);
		dialog.show(true);
		return dialog;
	}

	public static UDialog createMessageDialog(Context context, int messageResId)
	{
		return createMessageDialog(context, context.getString(messageResId));
	}
	
	/**
	 * Time-saving static util dialog.
	 * @param hasButton show ok-button
	 * @param wResId width dimension resource, 0 keeps the layout's width
	 * @param cancelable limits the dialog height to the screen when true.
	 * When hasButton is false, the dialog closes with a tap anywhere. 
	 */
	public static Dialog createInfoDialog(final Activity act, 
			CharSequence msg, CharSequence title, final boolean hasButton, 
			boolean smallText, boolean linkify, int iconResId0, int iconResId1, 
			View content, boolean showScroll, int wResId, final boolean cancelable)
	{
    	// The whole layout comes from dlg_decor; the parameters below only fill, hide or resize
    	// its predefined views.
    	final LimitedLinearLayout layout = (LimitedLinearLayout)
    			((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_decor, null);
		UApp.initDialogLayout(layout, false);
		if(cancelable) 
			limitHeight(act, layout);
		
		if(content != null) {
			// inserted before the built-in content
			((ViewGroup)layout.findViewById(R.id.contentHolder)).addView(content, 0);
		}
		if(wResId != 0) {
			ViewGroup allHolder = (ViewGroup)layout.findViewById(R.id.allHolder);
			ViewGroup.LayoutParams p0 = allHolder.getLayoutParams();
			p0.width = (int)act.getResources().getDimension(wResId);
			allHolder.setLayoutParams(p0);
		}
		
		BaseActivity.prepareDialogView(layout);
		
    	TextView textName = (TextView)layout.findViewById(R.id.textName);
    	TextView textDesc = (TextView)layout.findViewById(R.id.textDesc);
    	final View btnOk = layout.findViewById(R.id.btnOk);
    	// An empty or null title or message hides its view with GONE, so it takes no space.
    	if(TextUtils.isEmpty(title)) {
    		textName.setVisibility(View.GONE);
    	} else {
    		textName.setText(title);
    	}
    	if(TextUtils.isEmpty(msg)) {
    		textDesc.setVisibility(View.GONE);
    	} else {
    		if(smallText) {
    			// COMPLEX_UNIT_PX is needed because getDimension already returns pixels.
    			textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, act.getResources().
    					getDimension(R.dimen.dlg_info_small_text_sz));
    		}
    		textDesc.setText(msg);
    	}
    	if(iconResId0 != 0) {
    		ImageView img = (ImageView)layout.findViewById(R.id.iconTop);
    		img.setImageResource(iconResId0);
    		img.setVisibility(View.VISIBLE);
    	}
    	if(iconResId1 != 0) {
    		ImageView img = (ImageView)layout.findViewById(R.id.iconBottom);
    		img.setImageResource(iconResId1);
    		img.setVisibility(View.VISIBLE);
    	}

    	// LinkMovementMethod makes clickable spans in the message respond to taps.
    	if(linkify) {
			textDesc.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// The scroll hint is shown only when both hasButton and showScroll are true. Each tap on
		// it moves the text 250 dp down; e.g. at density 2.0 that is 500 px.
		if(hasButton && showScroll) {
			View imgScroll = layout.findViewById(R.id.imgScroll);
			imgScroll.setVisibility(View.VISIBLE);
			final ScrollView scroll = (ScrollView)layout.findViewById(R.id.scroll);
			imgScroll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					int dy = (int)(scroll.getResources().getDisplayMetrics().density * 250);
					scroll.smoothScrollBy(0, dy);
				}
			});
		}
		
		// without a button, a tap anywhere closes the dialog
		final Dialog dialog = new Dialog(act) {
			// Only onSingleTapUp acts: it plays the click sound on the layout and dismisses the
			// dialog. The detector is only fed when hasButton is false.
			final GestureDetector gestureDetector = new GestureDetector(act, new GestureDetector.OnGestureListener() {
				public boolean onDown(MotionEvent e) { return false; }
				public void onShowPress(MotionEvent e) {}
				public boolean onSingleTapUp(MotionEvent e)
				{
					layout.playSoundEffect(AudioManager.FX_KEY_CLICK);
					dismiss();
					return true;
				}
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
				public void onLongPress(MotionEvent e) {}
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { return false; }
			});
			@Override
			public boolean dispatchTouchEvent(MotionEvent ev) {
				if(!hasButton) {
					gestureDetector.onTouchEvent(ev);
				}
				// Every event still continues to the normal dispatch, so child views receive each
				// touch alongside the tap detector.
				return super.dispatchTouchEvent(ev);
			}
		};
		
		if(hasButton) {
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
		} else {
			btnOk.setVisibility(View.GONE);
		}
		
		// Always cancelable, and outside taps always close it; the cancelable parameter only
		// decides whether limitHeight is applied.
		configureDialog(dialog, true, true);
		dialog.setContentView(layout);
		dialog.show();
		return dialog;
	}

	public static Dialog createInfoDialog(final Activity act, 
			CharSequence msg, CharSequence title, boolean hasButton, 
			boolean smallText, boolean linkify, int layoutContentResId, 
			boolean showScroll, int wResId, boolean cancelable)
	{
		// layoutContentResId 0 passes no extra content; otherwise the inflated layout is inserted
		// before the built-in content. This form uses no icons.
		return createInfoDialog(act, msg, title, hasButton, smallText, 
				linkify, 0, 0, layoutContentResId != 0 ? 
						((LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
						inflate(layoutContentResId, null) : null, showScroll, wResId, cancelable);
	}
	
	/**
	 * Sets max height in pixels to the height of the content view minus 84dp, but at least 400dp and
	 * at most that height; ignored when the content view has no size yet
	 * @param act Used to get android.R.id.content
	 * @param layoutRoot Dialog parent layout
	 */
	public static void limitHeight(Activity act, LimitedLinearLayout layoutRoot)
	{
		View layout = act.findViewById(android.R.id.content);
		if(layout != null) {
			// The current height is used, so the limit follows the orientation. Example:
			// 1080x1920 px at density 2.625 gives max(1920 - 220.5, 1050) = 1699 px.
			int size = layout.getHeight();
			if(size > 0) {
				float dp = act.getResources().getDisplayMetrics().density;
				// On a short screen the 400 dp floor can exceed size minus 84 dp, and min then
				// caps it at size; e.g. 800 px at density 2.0 gives max(632, 800) = 800, then
				// min(800, 800) = 800.
				layoutRoot.setMaxHeight((int)Math.min(size, Math.max(size - 84 * dp, 400 * dp)));
			}
		}
	}
	
	/**
	 * Returned unshown, so the caller shows it. An empty or null message keeps the layout's own
	 * text.
	 */
	public static Dialog createProgressDialog(Context context, String message, boolean cancelable)
	{
		Dialog dialog = new Dialog(context);
		View layout = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.dlg_progr, null);
		if(!TextUtils.isEmpty(message)) {
	    	TextView textMessage = (TextView)layout.findViewById(R.id.textMessage);
	    	textMessage.setText(message);
		}
		configureDialog(dialog, cancelable);
		dialog.setContentView(layout);
		return dialog;
	}
	
	public static Dialog createProgressDialog(Context context, int messageResId, boolean cancelable)
	{
		return createProgressDialog(context, messageResId == 0 ? null : context.getString(messageResId), cancelable);
	}
	
	/**
	 * Works whether or not the dialog is showing, and does nothing when the dialog has no TextView
	 * with id textMessage.
	 */
	public static void setProgressMessage(Dialog dialog, String message)
	{
		if(dialog == null) return;
		View textMessageView = dialog.findViewById(R.id.textMessage);
		if(textMessageView != null && textMessageView instanceof TextView) {
			((TextView)textMessageView).setText(message);
		}
	}
	
	/**
	 * Unlike setProgressMessage, this only acts on a showing dialog. It also makes the view
	 * visible again, because createInfoDialog hides it when the message is empty.
	 */
	public static void setDescription(Dialog dialog, String desc)
	{
		if(dialog == null || !dialog.isShowing()) return;
		View textDescView = dialog.findViewById(R.id.textDesc);
		if(textDescView != null && textDescView instanceof TextView) {
			((TextView)textDescView).setText(desc);
			textDescView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reuses a button already in the dialog's layout, makes it visible and wires it to dismiss
	 * rather than cancel.
	 */
	public static void setCancelButton(final Dialog dialog)
	{
		if(dialog == null || !dialog.isShowing()) return;
		View btnCancel = dialog.findViewById(R.id.btnCancel);
		if(btnCancel == null) return;
		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}

	// Simple inline text formatter.
	// [tag]...[/tag] markers are removed from the builder and replaced by spans.

	private static int findCloseTag(SpannableStringBuilder text, int startOffs, String tag, boolean prependSlash, boolean delTag)
	{
		int tlen = text.length();
		if(prependSlash) {
			tag = '/' + tag;
		}
		// An offset at or past the end leaves nothing to scan, e.g. when the opening tag was the
		// last text.
		if(startOffs >= tlen) return -1;
		
		boolean isCode = false;
		int curOffs = 0, tagIndex = -1;
		// Same state machine as applyMarkup: '[' opens a tag and ']' closes it. curOffs counts the
		// tag's characters, so tagIndex + curOffs is one past the ']'.
		for(int i = startOffs; ; ) {
			char ch = text.charAt(i);
			if(isCode) {
				curOffs++;
				if(ch == ']') {
					int tagEnd = tagIndex + curOffs;
					String tagCommand = text.subSequence(tagIndex + 1, tagEnd - 1).toString();
					int spPos = tagCommand.indexOf(':');
					if(spPos != -1) {
						tagCommand = tagCommand.substring(0, spPos);
					}
					if(Util.isEqual(tagCommand, tag)) {
						if(delTag) {
							text.delete(tagIndex, tagEnd);
						}
						return tagIndex;
					} else {
						// A tag with another name is skipped and left in place, and scanning
						// resumes after it.
						isCode = false;
					}
				}
			} else {
				if(ch == '[') {
					tagIndex = i;
					isCode = true;
					curOffs = 1;
				}
			}
			if(++i >= tlen) break;
		}
		return -1;
	}

	/**
	 * Returns the offset just after the next newline, or the text length when there is none, so a
	 * legend span includes its line break.
	 */
	private static int findLineEnd(SpannableStringBuilder text, int startOffs)
	{		
		int tlen = text.length();
		for(int i = startOffs; i < tlen; i++) {
			if(text.charAt(i) == '\n') {
				return i + 1;
			}
		}
		return tlen;
	}
	
	/**
	 * A numeric reference is taken as the resource id itself. Any other string is looked up by
	 * name in pkg under defType, which yields 0 when no such resource exists.
	 */
	static int resolveResourceId(Resources r, String reference, String pkg, String defType)
	{
		if(Util.isEmpty(reference)) return 0;
		try {
			return Integer.parseInt(reference);
		} catch(NumberFormatException e) {
			return r.getIdentifier(reference, defType, pkg);
		}
	}
	
	/**
	 * Walks the builder once, deleting recognized tags and attaching spans in place; unknown and
	 * empty tags stay as literal text. When linkSpan is not null it handles every [a] link. The
	 * builder moves and shrinks spans set earlier as later tags are deleted, so tags nested inside
	 * a span keep correct ranges.
	 */
	public static void applyMarkup(Context context, SpannableStringBuilder text, ClickableSpan linkSpan)
	{
		// Empty text returns at once, since the loop reads charAt(0) before any length check.
		if(text.length() <= 0) return;
		String str;
		Resources r = context.getResources();
		String pkg = context.getPackageName();
		float dp = r.getDisplayMetrics().density;
		// Example: at density 2.0 the indent is 16 px; it serves as the bullet gap, the legend
		// margin and part of the sdesc margin.
		final int markupIndent = (int)(dp * 8);
		
		boolean isCode = false;
		int curOffs = 0, tagIndex = -1, tagEnd, tagCommand = -1;
		for(int i = 0; ; ) {
			char ch = text.charAt(i);
			if(isCode) {
				curOffs++;
				if(ch == ']') {
					tagEnd = tagIndex + curOffs;
					str = text.subSequence(tagIndex + 1, tagEnd - 1).toString();
					if(Util.isEmpty(str)) {
						// empty tag is left as is
					} else if(str.equals("b")) {
						text.delete(tagIndex, tagEnd);
						// Setting i to tagIndex - 1 makes the loop's ++i resume at the first
						// character that followed the deleted opener, so tags inside the span are
						// still processed; the other branches do the same.
						i = tagIndex - 1;
						// The closing [/b] is deleted as well, so tagIndex to tagCommand spans
						// exactly the inner text; an unclosed tag only loses its opener.
						tagCommand = findCloseTag(text, tagIndex, "b", true, true);
						if(tagCommand != -1) {
							text.setSpan(new StyleSpan(Typeface.BOLD), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.equals("big")) {
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						tagCommand = findCloseTag(text, tagIndex, "big", true, true);
						if(tagCommand != -1) {
							text.setSpan(new StyleSpan(Typeface.BOLD), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							// [big] combines bold, the guideBigText size and an 82% horizontal
							// scale over the same range.
							text.setSpan(new AbsoluteSizeSpan((int)context.getResources().getDimension(R.dimen.guideBigText)), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							text.setSpan(new ScaleXSpan(0.82f), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.equals("sdesc")) {
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						tagCommand = findCloseTag(text, tagIndex, "sdesc", true, true);
						if(tagCommand != -1) {
							// [sdesc] greys its text and indents it by the legend icon size plus
							// the markup indent, which equals the leading margin of a plain legend
							// line, so both start at the same column.
							text.setSpan(new ForegroundColorSpan(0xFF484848), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							int ico_sz = (int)r.getDimension(R.dimen.legend_ico_sz) + markupIndent;
							text.setSpan(new LeadingMarginSpan.Standard(ico_sz), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.equals("bullet")) {
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						tagCommand = findCloseTag(text, tagIndex, "bullet", true, true);
						if(tagCommand != -1) {
							// Example: at density 2.0 the bullet radius is 4 px and the gap 16 px,
							// so the text starts 24 px in.
							text.setSpan(new BulletSpanRad((int)(2 * dp), markupIndent), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.startsWith("align")) {
						boolean center = str.equals("align:center");
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						// Any later align tag ends this one. It is searched without a slash and
						// left in place, so it is processed next and starts its own alignment;
						// with none, the span runs to the end. Example: "[align:center]A[align]B"
						// centers A and gives B normal alignment.
						tagCommand = findCloseTag(text, tagIndex, "align", false, false);
						if(tagCommand == -1) {
							tagCommand = text.length();
						}
						text.setSpan(new AlignmentSpan.Standard(center ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL), 
								tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if(str.equals("a") || str.startsWith("a:")) {
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						tagCommand = findCloseTag(text, tagIndex, "a", true, true);
						if(tagCommand != -1) {
							String href = str.startsWith("a:") ? str.substring(2, str.length()).trim() : 
									text.subSequence(tagIndex, tagCommand).toString().trim();
							// When linkSpan is given, a span forwarding to it is used instead of a
							// URLSpan and href is ignored. Without "a:", the link text itself becomes
							// the URL.
							text.setSpan(linkSpan != null ? Spanut.forwardingSpan(linkSpan) : new URLSpan(href), tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.startsWith("legend")) {
						// lh is the length of each prefix, so the substring leaves just the
						// drawable reference: 7 for legend:, 11 for legend_pad: and legend_tab:,
						// 10 for legend_sl:, 12 for legend_free:. The free variant draws the
						// bitmap at its own size; the tab variant adds legend_indent and a 10%
						// wider margin.
						int lh = 7, ex_pad = 0;
						boolean fr = false, tb = false;
						if(str.startsWith("legend_pad:")) {
							lh = 11; ex_pad = (int)(dp * 3);
						} else
						if(str.startsWith("legend_sl:")) {
							lh = 10; ex_pad = (int)r.getDimension(R.dimen.legend_sl_pad);
						} else
						if(fr = str.startsWith("legend_free:")) {
							lh = 12;
						} else
						if(tb = str.startsWith("legend_tab:")) {
							lh = 11;
						}
						str = str.substring(lh, str.length()).trim();
						text.delete(tagIndex, tagEnd);
						i = tagIndex - 1;
						// A legend covers the rest of its line including the newline. The marker
						// is removed even when the drawable is not found, leaving plain text.
						tagCommand = findLineEnd(text, tagIndex);
						int drawable_res = resolveResourceId(r, str, pkg, "drawable");
						if(drawable_res != 0) {
							Bitmap icon = BitmapFactory.decodeResource(r, drawable_res);
							int ico_sz = fr ? 0 : (int)r.getDimension(R.dimen.legend_ico_sz);
							int indent = tb ? (int)r.getDimension(R.dimen.legend_indent) : 0;
							// Example: with markupIndent 16 the tab variant uses (int)17.6 = 17 px
							// spacing.
							int margin = tb ? (int)(markupIndent * 1.1f) : markupIndent;
							text.setSpan(new IconLeadingSpan(icon, margin, ico_sz, ico_sz, ex_pad, indent), 
									tagIndex, tagCommand, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					} else if(str.startsWith("img:")) {
							// The img tag is not deleted: the image span covers the tag's own
							// characters and draws in their place at the drawable's intrinsic
							// size, and scanning continues after it.
							int drawable_res = resolveResourceId(r, str.substring(4, str.length()).trim(), pkg, "drawable");
							if(drawable_res != 0) {
								Drawable img = r.getDrawable(drawable_res);
								if(img != null) {
									int x = img.getIntrinsicWidth(), y = img.getIntrinsicHeight();
									text.setSpan(new ResizedImageSpan(img, x, y, 0, 0), 
											tagIndex, tagEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
					} else if(str.startsWith("str:")) {
						int string_res = resolveResourceId(r, str.substring(4, str.length()).trim(), pkg, "string");
						if(string_res != 0) {
							if((str = r.getString(string_res)) != null) {
								// The string replaces the whole tag, and i is set to its last
								// character, so the inserted text itself is not scanned for
								// markup.
								text.replace(tagIndex, tagEnd, str);
								i = tagIndex + str.length() - 1;
							}
						}
					}
					// Reached for every closing ']', whether the tag was handled or not, and
					// returns the loop to plain-text scanning.
					isCode = false;
				}
			} else {
				// A '[' inside an open tag does not start a new one; it becomes part of that tag's
				// name.
				if(ch == '[') {
					tagIndex = i;
					isCode = true;
					curOffs = 1;
				}
			}
			// The length is read again on each step because deletions and replacements change it.
			if(++i >= text.length()) break;
		}
	}
	
	public static void applyMarkup(Context context, SpannableStringBuilder text)
	{
		applyMarkup(context, text, null);
	}
	
	/**
	 * drawableResId 0 means no icon.
	 */
	public static BottomDialog createBottomDialog(RelativeLayout parent, CharSequence text, int drawableResId)
	{
		return new BottomDialog(parent, text, drawableResId == 0 ? null : parent.getContext().getResources().getDrawable(drawableResId), false);
	}
	
	public static BottomDialog createBottomDialog(RelativeLayout parent, CharSequence text, Drawable drawable)
	{
		return new BottomDialog(parent, text, drawable, false);
	}
	
	public static BottomDialog createBottomDialog(RelativeLayout parent, CharSequence text, Drawable drawable, boolean showProgress)
	{
		return new BottomDialog(parent, text, drawable, showProgress);
	}
	
	/**
	 * Lives inside the given RelativeLayout rather than a window: the constructor adds the panel
	 * at once, and dismiss removes it, with no separate show step.
	 */
	public static class BottomDialog implements DialogInterface
	{
		Context context;
		// used to ignore clicks right after creation
		long createdTime;
		RelativeLayout parent;
		LinearLayout container;
		OnDismissListener dismissListener;
		
		BottomDialog(RelativeLayout parent, CharSequence text, Drawable drawable, boolean showProgress)
		{
			this.parent = parent;
			this.context = parent.getContext();
			this.createdTime = System.currentTimeMillis();
			this.container = (LinearLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_templ_bottom, null);

			TextView textView = (TextView)container.findViewById(R.id.bottomDlgText);
			textView.setText(text);
			if(drawable != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
				int pdd = (int)(5 * context.getResources().getDisplayMetrics().density);
				textView.setCompoundDrawablePadding(pdd);
			}
			if(showProgress) {
				container.findViewById(R.id.bottomDlgProgress).setVisibility(View.VISIBLE);
			}
			// Fixed bottom_dlg_w width, anchored to the parent's bottom edge and centered
			// horizontally; -1 is RelativeLayout.TRUE for these rules.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.bottom_dlg_w), 
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			container.setLayoutParams(p);
			// Added as the last child, so it is drawn above the parent's earlier children.
			parent.addView(container);
		}
		
		/**
		 * Buttons follow the text in the inflated container, wrap their labels and get a 5 dp left
		 * margin.
		 */
		public void addButton(final CharSequence label, final boolean closeOnClick, final View.OnClickListener l)
		{
			View b;
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			b = inflater.inflate(R.layout.dlg_templ_btn, null);
			((Button)b).setText(label);
			float dp = context.getResources().getDisplayMetrics().density;
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
			p.leftMargin = (int)(dp * 5);
			b.setLayoutParams(p);
			b.setOnClickListener(new View.OnClickListener() {
				// Taps within 100 ms of construction are dropped; e.g. a panel created at t
				// ignores a tap at t+60 ms. Otherwise the listener runs, and then the panel closes
				// when closeOnClick is set.
				public void onClick(View v)
				{
					// prevent double-click
					if(System.currentTimeMillis() < createdTime + 100) {
						return;
					}
					if(l != null) {
						l.onClick(v);
					}
					if(closeOnClick) {
						dismiss();
					}
				}
			});
			
			container.addView(b);
		}
		
		public void addButton(int labelResId, View.OnClickListener l)
		{
			addButton(context.getString(labelResId), true, l);
		}
		
		public void setOnDismissListener(OnDismissListener l)
		{
			dismissListener = l;
		}
		
		/**
		 * Clearing parent makes repeated calls no-ops, so the listener fires at most once; it
		 * receives null rather than this panel.
		 */
		public void dismiss()
		{
			if(parent != null) {
				parent.removeView(container);
				parent = null;
				if(dismissListener != null) {
					dismissListener.onDismiss(null);
				}
			}
		}
		
		/**
		 * Cancel has no separate meaning here and just dismisses.
		 */
		public void cancel()
		{
			dismiss();
		}
	}

	// Bullet with a custom radius, drawn on the first line of the span
	private static class BulletSpanRad extends BulletSpan
	{
		/**
		 * Both values are in pixels; every line of the span reserves the bullet's diameter plus
		 * the gap.
		 */
		private int radius, gap;
		
		BulletSpanRad(int radius, int gap)
		{
            this.radius = radius;
            this.gap = gap;
        }
        
        @Override
        public int getLeadingMargin(boolean first) {
            return radius * 2 + gap;
        }
        
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                int top, int baseline, int bottom,
                CharSequence text, int start, int end,
                boolean first, Layout layout) {
        	// Lines that do not begin at the span start are wrapped continuation lines; they get
        	// only the margin, with no bullet.
        	if(((Spanned)text).getSpanStart(this) == start) {
	        	// The previous style is restored afterwards, so the caller's paint is left as it
	        	// was.
	        	Paint.Style s = p.getStyle();
	        	p.setStyle(Paint.Style.FILL);
	        	// circle centered vertically in the line
	            c.drawCircle(x + dir * radius, (top + bottom) * 0.5f, radius, p);
	            p.setStyle(s);
        	}
        }

        public static final Parcelable.Creator<BulletSpanRad> CREATOR = new Parcelable.Creator<BulletSpanRad>() {
			public BulletSpanRad createFromParcel(Parcel in)
			{
				return new BulletSpanRad(1, 1);
			}
			public BulletSpanRad[] newArray(int size)
			{
				return new BulletSpanRad[size];
			}
        };
	}

	/**
	 * Requires a precalculated icon bitmap. Column position is consistent and tries to preserve space for icon to fit. 
	 * Maintains bitmap aspect but tries to reach specified width/height. Image gets rendered scaled unlike ImageSpan.
	 */
	public static class IconLeadingSpan implements LeadingMarginSpan, LineHeightSpan
	{
		/**
		 * Smallest line-start offset drawn so far; it stops the icon from being drawn again for
		 * later lines of a multi-line span.
		 */
		private int lastLine = -1;
		private Bitmap bitmap;
		private Rect bounds = new Rect();
		private int spacing;
		private int iconWidth, iconHeight, iconPadding, indent;
		
		/**
		 * 0 for cw and ch forces the same size as in bitmap.
		 * @param pad paddings inside perimeters
		 * @param indent icon indent from the leading edge
		 */
		public IconLeadingSpan(Bitmap icon, int spacing, int cw, int ch, int pad, int indent)
		{
			this.bitmap = icon;
			this.spacing = spacing;
			// Example: cw 0 with a 48x32 bitmap keeps a width of 48.
			this.iconWidth = cw == 0 ? bitmap.getWidth() : cw;
			this.iconHeight = ch == 0 ? bitmap.getHeight() : ch;
			this.iconPadding = pad;
			this.indent = indent;
		}
	
		/**
		 * First and following lines get the same margin, so wrapped lines line up with the first
		 * line's text.
		 */
		public int getLeadingMargin(boolean first)
		{
			return indent + iconWidth + spacing;
		}
	
		public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
				int top, int baseline, int bottom,
				CharSequence text, int start, int end,
				boolean first, Layout layout)
		{
			// draw only for the earliest line offset seen
			if(lastLine != -1 && start > lastLine) { 
				return;
			}
			// A call whose start is at or before the recorded one draws again and records that
			// start, so a redraw that begins at the span's first line repaints the icon.
			lastLine = start;

			int spanStart = ((Spanned)text).getSpanStart(this);
			// The icon is always placed against the line that holds the span start, whichever line
			// triggered this call.
			int spanLine = layout.getLineForOffset(spanStart);
			int spaceTop = layout.getLineTop(spanLine);
			int spaceBottom = layout.getLineBottom(spanLine);
			
			// Horizontally the icon sits indent px from the leading edge. Vertically it is
			// centered on the first line, but never placed above that line's top when the icon is
			// taller than the line.
			int bx, by;
			if(dir < 0) {
				// right-to-left: icon placed left of x
				bx = x - (iconWidth + indent);
			} else {
				bx = x + indent;
			}
			by = Math.max((int)((spaceBottom + spaceTop) * 0.5f - iconHeight * 0.5f), spaceTop);
			
			// Fit the bitmap into the padded box keeping its aspect ratio
			int bWidth = iconWidth - iconPadding * 2;
			int bHeight = iconHeight - iconPadding * 2;
			int resWidth, resHeight;
			// Example: a 40x40 icon with padding 3 gives a 34x34 box, and a 100x50 bitmap gives
			// calcHeight 17 < 34, so the image is 34x17 and sits (34 - 17) / 2 = 8 px lower inside
			// the box.
			int calcHeight = (int)((float)bitmap.getHeight() * bWidth / bitmap.getWidth());
			if(calcHeight < bHeight) {
				resWidth = bWidth;
				resHeight = calcHeight;
			} else {
				resWidth = (int)((float)bitmap.getWidth() * bHeight / bitmap.getHeight());
				resHeight = bHeight;
			}
			bounds.left = bx + iconPadding + (bWidth - resWidth) / 2;
			bounds.top = by + iconPadding + (bHeight - resHeight) / 2;
			bounds.right = bx + iconPadding + (bWidth + resWidth) / 2;
			bounds.bottom = by + iconPadding + (bHeight + resHeight) / 2;
			
			boolean oldFilter = p.isFilterBitmap();
			// Filtering smooths the scaled bitmap; the previous setting is restored so the
			// caller's paint is left unchanged.
			p.setFilterBitmap(true);
			c.drawBitmap(bitmap, null, bounds, p);
			p.setFilterBitmap(oldFilter);
		}
	
		/**
		 * Acts only on the line that ends at the span end, growing it so the span's height from
		 * spanstartv reaches iconHeight. Extra space is split between descent and ascent, with the
		 * odd pixel going to ascent; e.g. diff 7 adds 3 below and 4 above. The top and bottom pair
		 * is adjusted the same way.
		 */
		public void chooseHeight(CharSequence text, int start, int end, 
				int spanstartv, int v, Paint.FontMetricsInt fm)
		{
			if(end != ((Spanned)text).getSpanEnd(this)) {
				return;
			}
			int diff = iconHeight - (fm.descent + v - fm.ascent - spanstartv);
			if(diff > 0) {
				fm.descent += diff / 2;
				fm.ascent -= diff - (diff / 2);
			}
			diff = iconHeight - (fm.bottom + v - fm.top - spanstartv);
			if(diff > 0) {
				fm.bottom += diff / 2;
				fm.top -= diff - (diff / 2);
			}
		}
	}

	/**
	 * An ImageSpan that draws its drawable fitted into a fixed width by height box, centered on
	 * the text line, with optional extra advance to the right.
	 */
	public static class ResizedImageSpan extends ImageSpan
	{
		private int width, height, padding;
		private WeakReference<Drawable> drawableRef;
		
		/**
		 * innerPadding shrinks the box on every side before the aspect fit; rightPadding only
		 * widens the advance returned by getSize. The fit matches IconLeadingSpan's, but the
		 * bounds are set once on the drawable here.
		 */
		public ResizedImageSpan(Drawable b, int width, int height, int innerPadding, int rightPadding)
		{
			super(b);
			this.width = width;
			this.height = height;
			this.padding = rightPadding;

			int innerWidth = width - innerPadding * 2;
			int innerHeight = height - innerPadding * 2;
			int resW, resH;
			// When width and height equal the intrinsic size and padding is 0, as applyMarkup
			// passes for img tags, calcH equals the height, the else branch runs and the bounds
			// stay at the intrinsic size.
			int calcH = (int)((float)b.getIntrinsicHeight() * innerWidth / b.getIntrinsicWidth());
			if(calcH < innerHeight) {
				resW = innerWidth;
				resH = calcH;
			} else {
				resW = (int)((float)b.getIntrinsicWidth() * innerHeight / b.getIntrinsicHeight());
				resH = innerHeight;
			}
			b.setBounds(innerPadding + (innerWidth - resW) / 2, 
					innerPadding + (innerHeight - resH) / 2, 
					innerPadding + (innerWidth + resW) / 2, 
					innerPadding + (innerHeight + resH) / 2);
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
		{
			if(fm != null) {
				Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
				// Example: height 30 with ascent -28 and descent 8 gives a center of -10, so
				// ascent and top become -25 and descent and bottom 5, centering the image on the
				// text's middle.
				float center = (float)(fontMetricsInt.ascent + fontMetricsInt.descent) * 0.5f;
				fm.ascent = fm.top = (int)(-height * 0.5f + center);
				fm.descent = fm.bottom = (int)(height * 0.5f + center);
			}
			return width + padding;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
		{
			Drawable b = loadDrawable();
			if(b == null) return;
			canvas.save();
			// Centered between the line's top and bottom, independent of the baseline y.
			int t = (int)((top + bottom) * 0.5f - height * 0.5f);
			canvas.translate(x, t);
			b.draw(canvas);
			canvas.restore();
		}
		
		/**
		 * Holds the drawable through a weak reference; when the reference is empty or cleared, it
		 * is fetched again through getDrawable.
		 */
		private Drawable loadDrawable()
		{
			Drawable b = drawableRef != null ? drawableRef.get() : null;
			if(b == null) {
				b = getDrawable();
				drawableRef = new WeakReference<Drawable>(b);
			}
			return b;
		}
	}
}
