/*
 * Turns raw touch events on a view into swipe, tap and long-press callbacks. onTouch feeds each
 * event to a GestureDetector, and its inner listener sorts flings by their dominant axis. It then
 * calls the matching public method, which does nothing until a subclass overrides it. Subclasses
 * override only the callbacks they need and attach the listener with setOnTouchListener.
 */
package io.ext.medinvention.dafangcam.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
        // Long-press detection must stay on for onLongClick to be reached through onLongPress.
        gestureDetector.setIsLongpressEnabled(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight(MotionEvent event1, MotionEvent event2) { }

    public void onSwipeLeft(MotionEvent event1, MotionEvent event2) {
    }

    public void onSwipeTop(MotionEvent event1, MotionEvent event2) {
    }

    public void onSwipeBottom(MotionEvent event1, MotionEvent event2) {
    }

    public void onTap(MotionEvent event) { }

    public void onLongClick(MotionEvent event) { }


    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * A fling counts as a swipe only if it moves more than 100 pixels along its axis and is
         * faster than 100 pixels per second along that axis (both limits exclusive).
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture; if it returned false, the detector would not
            // report the later tap, fling or long press.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            onTap(event);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            onLongClick(event);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = event2.getY() - event1.getY();
                float diffX = event2.getX() - event1.getX();
                // The larger displacement picks the axis, and a tie goes to the vertical branch.
                // For example, dx 150, dy -40 and vx 500 select horizontal; 150 > 100 and 500 >
                // 100 pass, and dx > 0 calls onSwipeRight.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight(event1, event2);
                        } else {
                            onSwipeLeft(event1, event2);
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom(event1, event2);
                        } else {
                            onSwipeTop(event1, event2);
                        }
                    }
                }
                // True is returned even when the fling was too short or slow to trigger a
                // callback; only an exception, such as one thrown by an overridden callback, makes
                // it false.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }
}
