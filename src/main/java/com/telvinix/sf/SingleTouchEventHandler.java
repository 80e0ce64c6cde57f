/*
 * Reports touches as one pointer with id 0, whatever finger produced them, and skips gesture
 * recognition.
 */
package com.telvinix.sf;

import android.view.MotionEvent;

public class SingleTouchEventHandler implements TouchHandler {

    @Override
    public void handleEvent(GestureMotionEvent sf_event) {
         // Only the first event of the gesture wrapper is used.
         MotionEvent event =  sf_event.GetFirstEvent(); 
    	
        final int ice_action_code = event.getAction() & MotionEvent.ACTION_MASK;
        // getX() and getY() with no index read the first pointer. Later fingers are not reported.
        if (ice_action_code == MotionEvent.ACTION_DOWN)
            CAndroidApplication.onTouchBegin(0, event.getX(), event.getY());
        else if (ice_action_code == MotionEvent.ACTION_UP)
            CAndroidApplication.onTouchEnd(0, event.getX(), event.getY());
        else {
            assert ice_action_code == MotionEvent.ACTION_MOVE;
            // Every action other than down or up is reported as a move of pointer 0.
            CAndroidApplication.onTouchMove(0, event.getX(), event.getY());
        }
		
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // Pointer down and up actions are left out of this test.
        final int ice_action_code = event.getAction() & MotionEvent.ACTION_MASK;
    	// we only care about the touch down, touch up, and motion events.
        return (ice_action_code == MotionEvent.ACTION_DOWN || ice_action_code == MotionEvent.ACTION_UP ||
                ice_action_code == MotionEvent.ACTION_MOVE);
    }
}
