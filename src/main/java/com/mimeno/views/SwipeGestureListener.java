package com.mimeno.views;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings seen by a {@link LinearLayoutSwipe} into its swipe callbacks. A fling counts when it
 * travels at least 60 dp along its main axis at 100 dp/s or faster; the longer axis decides
 * between left/right and up/down.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    static final float MIN_DISTANCE_DP = 60f;
    static final float MIN_VELOCITY_DP = 100f;

    final LinearLayoutSwipe layout;

    public SwipeGestureListener(LinearLayoutSwipe layout) {
        this.layout = layout;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        LinearLayoutSwipe.OnSwipeListener l = layout.swipeListener;
        if (l == null || e1 == null || e2 == null) {
            return false;
        }
        float minDistance = MIN_DISTANCE_DP * layout.density;
        float minVelocity = MIN_VELOCITY_DP * layout.density;
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (Math.abs(dx) < minDistance || Math.abs(velocityX) < minVelocity) {
                return false;
            }
            if (dx < 0) {
                l.onSwipeLeft();
            } else {
                l.onSwipeRight();
            }
        } else {
            if (Math.abs(dy) < minDistance || Math.abs(velocityY) < minVelocity) {
                return false;
            }
            if (dy < 0) {
                l.onSwipeUp();
            } else {
                l.onSwipeDown();
            }
        }
        return true;
    }
}
