package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Turns touches into engine calls. onTouchEvent runs on the UI thread and tells whether the view
 * claims the event; handleEvent runs on the game thread for each queued event.
 */
public interface TouchHandler {
	public void handleEvent(GestureMotionEvent sf_event);

	public boolean onTouchEvent(MotionEvent event);
}
