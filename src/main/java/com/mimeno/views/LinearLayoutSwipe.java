/*
 * Routes every touch event the layout sees to a GestureDetector built with a SwipeGestureListener
 * that wraps this layout. That covers events intercepted on their way to children and events
 * delivered to the layout itself. Children still get all their events, because interception never
 * claims the stream. Swipe callbacks are registered through setOnSwipeListener.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutSwipe extends LinearLayout
{
    public LinearLayoutSwipe(Context ctx)
    {
    	super(ctx);
        // The display density is captured once at construction.
        density = ctx.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(ctx,new SwipeGestureListener(this));
        setClickable(true); // to process touch events
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    	gestureDetector.onTouchEvent(ev);
        return false; // pass all touch events down the hierarchy
    }

    @Override public boolean onTouchEvent(MotionEvent evt) {
        gestureDetector.onTouchEvent(evt);
        // The superclass still handles clicks and the pressed state.
        return super.onTouchEvent(evt);
    }

    /**
     * Every method is an empty default, so a subclass overrides only the directions it needs.
     */
    public static class OnSwipeListener
    {
    	public void onSwipeLeft(){}
    	public void onSwipeRight(){}
    	public void onSwipeUp(){}
    	public void onSwipeDown(){}
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
    	swipeListener = listener;
    }

    /**
     * This constructor repeats the same set-up as the single-argument one.
     */
    public LinearLayoutSwipe(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        gestureDetector = new GestureDetector(context,new SwipeGestureListener(this));
        setClickable(true); // to process touch events
    }

    public final float             density;
    public final GestureDetector   gestureDetector;
    public OnSwipeListener         swipeListener;
}
