/*
 * Shows its children as full-width pages laid side by side and moves between them by horizontal
 * scrolling. onInterceptTouchEvent and onTouchEvent both feed handleTouch, which tells a
 * horizontal drag apart from a vertical scroll or a tap and follows the finger. On release it
 * snaps with the Scroller to a page chosen by fling speed or position. snapToScreen only sets
 * pendingScreen, and computeScroll makes it currentScreen when the animation ends, so
 * currentScreen stays on the old page during the scroll.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import unnamed.GuildScreen;
import unnamed.MultiRoleAdapter;
import unnamed.OnScreenSwitchListener;
import unnamed.ScreenSwitchTask;

public class RealViewSwitcher extends ViewGroup {
    /**
     * dragging is true while this view owns a horizontal drag. Once verticalScroll is set in a
     * gesture, it blocks a drag from starting until the next intercepted ACTION_DOWN.
     */
    public boolean dragging = false;
    public boolean verticalScroll = false;
    public int currentScreen;
    /**
     * -1 when no snap is waiting for computeScroll to commit it.
     */
    public int pendingScreen = -1;
    /**
     * Set after prepareScreen is called for the neighbouring page, so a drag calls it at most once
     * in each direction. Cleared on ACTION_DOWN, on page commit and in setCurrentScreen.
     */
    public boolean notifiedNext;
    public boolean notifiedPrevious;
    public final int touchSlop;
    /**
     * Fling speed, in pixels per second, above which release changes page regardless of scroll
     * position.
     */
    public final int snapVelocity;
    public final int maxFlingVelocity;
    public float lastTouchX;
    public float lastTouchY;
    public final Scroller scroller = new Scroller(getContext());
    public VelocityTracker velocityTracker;
    public OnScreenSwitchListener onScreenSwitchListener;


    public RealViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);

        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
        snapVelocity = 1000;
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();

    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child i is placed at i*width, so a scrollX of page*width shows that page. On a layout
        // change the scroll is reset to the current page: width 480 on page 2 gives scrollX 960.
        int childLeft = 0;
        final int count = getChildCount();
        final int screenWidth = r - l;
        final int screenHeight = b - t;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            child.layout(childLeft, 0,
                    childLeft + screenWidth, screenHeight);
            childLeft += screenWidth;
        }
        if (changed)

        {
            scrollTo(currentScreen * screenWidth, 0);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child gets the parent's own specs, so a page measures as large as the switcher.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
    }

    public final void snapToScreen(int whichScreen) {

        // Bounds the page to the existing children. With no children, getChildCount()-1 is -1 and
        // the result is 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        pendingScreen = whichScreen;

        boolean changingScreens = currentScreen != pendingScreen;

        int screenWidth = getWidth();
        final int newX = whichScreen * screenWidth;
        final int delta = newX - getScrollX();
        // Duration is 2 ms per pixel, capped at 600 ms: a 200-pixel move takes 400 ms and a full
        // 480-pixel page 600 ms.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.min(Math.abs(delta) * 2, 600));
        invalidate();

        // The task is posted, so the listener work runs after this call returns.
        if (changingScreens) {
            OnScreenSwitchListener l = onScreenSwitchListener;
            if (l != null) {
                post(new ScreenSwitchTask(this, 0));
            }
        }

    }


    @Override
    public final void computeScroll() {
        // While the Scroller runs, each frame applies its position and requests another frame. The
        // first call after it finishes commits pendingScreen and posts the second task.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (pendingScreen != -1) {
            currentScreen = Math.max(0, Math.min(pendingScreen, getChildCount() - 1));
            pendingScreen = -1;
            notifiedNext = notifiedPrevious = false;

            OnScreenSwitchListener l = onScreenSwitchListener;
            if (l != null) {
                post(new ScreenSwitchTask(this, 1));
            }
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev, true);
    }

    /**
     * fromIntercepted separates the two callers. The intercept path only decides whether to take
     * the gesture, while velocity tracking and the fling, snap and click handling happen only on
     * the onTouchEvent path. Returns whether a horizontal drag is in progress.
     */
    public final boolean handleTouch(MotionEvent ev, boolean fromIntercepted) {
        if (!fromIntercepted) {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
            velocityTracker.addMovement(ev);
        }

        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {

            case MotionEvent.ACTION_DOWN: {
                notifiedPrevious = notifiedNext = false;
                if (fromIntercepted) {

                    // A touch while a page is still animating catches it: the drag starts at once
                    // and the animation stops where it is.
                    dragging = !scroller.isFinished();
                    if (dragging) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    verticalScroll = false;

                    if (dragging) {
                        scroller.abortAnimation();
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Vertical distance is measured from ACTION_DOWN, since lastTouchY is not updated
                // afterwards. Horizontal distance is also measured from there until the drag
                // starts.
                int max_dy = (int) Math.abs(y - lastTouchY);


                if (!dragging && ev.getPointerCount() == 1) {

                    if (max_dy > touchSlop) {
                        verticalScroll = true;
                    }

                    int dx = (int) Math.abs(x - lastTouchX);
                    if (!verticalScroll && dx > touchSlop) {
                        dragging = true;
                        //grant us full touch control
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }

                if (dragging) {
                    // deltaX is positive when the finger moves left, which scrolls toward the next
                    // page.
                    int deltaX = (int) (lastTouchX - x);
                    lastTouchX = x;
                    int scrollX = getScrollX();
                    if (deltaX < 0) {
                        //moving previous
                        if (scrollX > 0) {
                            // Stops at scrollX 0, so the first page cannot be dragged past its
                            // left edge.
                            int available = scrollX;
                            deltaX = Math.max(-available, deltaX);
                            scrollBy(deltaX, 0);

                            // The listener is assumed to be a MultiRoleAdapter whose object is a
                            // GuildScreen; any other listener type fails these casts once a drag
                            // starts.
                            if (!notifiedPrevious) {
                                OnScreenSwitchListener l = onScreenSwitchListener;
                                if (l != null && currentScreen > 0) {
                                    ((GuildScreen) ((MultiRoleAdapter) l).object).prepareScreen(currentScreen - 1);
                                    notifiedPrevious = true;
                                }
                            }

                        }
                    } else if (deltaX > 0) {
                            //moving next
                            int available = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                            // available is how far the last page's right edge lies beyond the
                            // view; scrolling stops when it reaches zero.
                            if (available > 0) {
                                deltaX = Math.min(available, deltaX);
                                scrollBy(deltaX, 0);


                                if (!notifiedNext && currentScreen < getChildCount() - 1) {
                                    OnScreenSwitchListener l = onScreenSwitchListener;
                                    if (l != null) {
                                        ((GuildScreen) ((MultiRoleAdapter) l).object).prepareScreen(currentScreen + 1);
                                        notifiedNext = true;
                                    }
                                }

                            }
                    }

                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the onTouchEvent path has velocity data, so flings and snaps are decided
                // there.
                if (dragging && !fromIntercepted) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    // Velocity is in pixels per second, capped at maxFlingVelocity. Beyond
                    // snapVelocity the page changes by one, regardless of scroll position.
                    if (velocityX > snapVelocity && currentScreen > 0) {
                        // Fling enough to move left
                        snapToScreen(currentScreen - 1);
                    } else if (velocityX < -snapVelocity && currentScreen < getChildCount() - 1) {
                        // Fling enough to move right
                        snapToScreen(currentScreen + 1);
                    } else {
                        // Otherwise snaps to the nearest page: width 480 and scrollX 700 give
                        // (700+240)/480 = 1.
                        int screenWidth = getWidth();
                        int scrollX = getScrollX();
                        snapToScreen((scrollX + screenWidth / 2) / screenWidth);
                    }

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                } else {
                    // A tap with no drag, no vertical scroll and no running animation is reported
                    // through callOnClick; a cancelled gesture is not.
                    if (action != MotionEvent.ACTION_CANCEL) {
                        if (!dragging && !fromIntercepted) {
                            if (!verticalScroll) {
                                if (scroller.isFinished()) {
                                    callOnClick();
                                }
                            }
                        }
                    }
                }
                dragging = false;

                break;

        }


        // When called from onInterceptTouchEvent, true takes the rest of the gesture away from the
        // children.
        return dragging;
    }


    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        handleTouch(event, false);
        // Always consumes the event, so this view keeps receiving the gesture it started.
        return true;
    }


    /**
     * Jumps straight to the page, with no animation and no listener callbacks.
     */
    public void setCurrentScreen(int currentScreen) {
        this.currentScreen = Math.max(0, Math.min(currentScreen, getChildCount() - 1));
        scrollTo(this.currentScreen * getWidth(), 0);
        invalidate();

        notifiedPrevious = notifiedNext = false;
    }


    public void setOnScreenSwitchListener(OnScreenSwitchListener l) {
        onScreenSwitchListener = l;
    }
}
