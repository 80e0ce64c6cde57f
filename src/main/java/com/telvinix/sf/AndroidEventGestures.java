/*
 * Turns the platform's gesture callbacks into GestureMotionEvent objects and queues them on the
 * shared MainActivity.gameThread. Gestures are detected on the UI thread and handled later on the
 * game thread. Each callback first checks that the game thread exists and drops the gesture if it
 * does not. A fling becomes one of four swipes when it passes both thresholds, and a plain Fling
 * otherwise.
 */
package com.telvinix.sf;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.telvinix.sf.GestureMotionEvent.MotionEventType;

public class AndroidEventGestures extends GestureDetector.SimpleOnGestureListener {

	/**
	 * These are the minimum travel in pixels and the minimum speed in pixels per second along the
	 * dominant axis for a fling to count as a swipe.
	 */
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (MainActivity.gameThread != null)
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.Tap, e));
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Returns true, so the detector reports the down event as handled.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean eventOccured = false;
        float diffY, diffX; 
		
		try {
            diffY = e2.getY() - e1.getY();
            diffX = e2.getX() - e1.getX();
                // The larger absolute displacement picks the axis, and a tie goes to the vertical
                // branch. For example, diffX 150, diffY 40 and velocityX 800 pass both tests and,
                // being positive, give SwipeRight. With diffX 80 instead, the travel test fails
                // and the gesture ends as a Fling.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                        		// The flag is set even when no game thread exists, so the Fling
                        		// fallback below is skipped as well.
                        		eventOccured = true;
                        		if (MainActivity.gameThread != null)
                        			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.SwipeRight, e1, e2, velocityX, velocityY));
                        } else {
                        		eventOccured = true;
                        		if (MainActivity.gameThread != null)
                        			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.SwipeLeft, e1, e2, velocityX, velocityY));
                        }
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                    		eventOccured = true;
                    		if (MainActivity.gameThread != null)
                    			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.SwipeDown, e1, e2, velocityX, velocityY));
                    } else {
                    		eventOccured = true;
                    		if (MainActivity.gameThread != null)
                    			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.SwipeUp, e1, e2, velocityX, velocityY));
                    }
                }
            } catch (Exception exception) {
                    // If reading the coordinates throws, the trace is printed and eventOccured
                    // stays false, so a Fling is still queued.
                    exception.printStackTrace();
            }
		// not recognised as a swipe: report it as a plain fling
		if (!eventOccured)
			if (MainActivity.gameThread != null)
				MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.Fling, e1, e2, velocityX, velocityY));
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (MainActivity.gameThread != null)
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.LongPress, e));
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// A scroll passes the distances since the previous callback as its two arguments, where
		// swipes and flings pass velocities.
		if (MainActivity.gameThread != null)
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.Scroll, e1, e2, distanceX, distanceY));
		// Returns false, so the scroll is not reported as consumed.
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (MainActivity.gameThread != null)
			MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEventType.DoubleTap, e));
		return true;
	}
}
