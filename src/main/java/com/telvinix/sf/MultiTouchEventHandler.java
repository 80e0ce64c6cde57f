/*
 * Turns touch input into calls on CAndroidApplication. handleEvent(GestureMotionEvent) sends each
 * gesture type it knows to the matching callback, drops flings, and passes any other type's first
 * MotionEvent to handleEvent(MotionEvent). That method reports raw touch begin, end and move for
 * each pointer id. onTouchEvent feeds every raw event to the GestureDetector before it tests
 * whether the action is one this handler reports.
 */
package com.telvinix.sf;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A multi-touch handler that forwards gestures and touches to CAndroidApplication.
 * @see CAndroidApplication#onTouchBegin(int, float, float)
 * @see CAndroidApplication#onTouchEnd(int, float, float)
 * @see CAndroidApplication#onTouchMove(int, float, float)
 */
public class MultiTouchEventHandler implements TouchHandler

{
    /**
     * Built once per handler and fed every event in onTouchEvent, so its state carries across the
     * whole event stream.
     */
    private GestureDetector gesturedetector;

    public MultiTouchEventHandler(Context context)
    {
        gesturedetector = new GestureDetector(context, new AndroidEventGestures());
    }

    @Override
    public void handleEvent(GestureMotionEvent sf_event)
    {
    	// Every gesture branch below takes its pointer id from index 0 of this first event.
    	MotionEvent e = sf_event.GetFirstEvent();

    	// Fling events fall through without any callback.
    	if(sf_event.getEventType() != GestureMotionEvent.MotionEventType.Fling)
    	{
	        if(sf_event.getEventType() == GestureMotionEvent.MotionEventType.Scroll)
	        {
                // Scroll pairs the first event's pointer id with the second event's position.
                // GetArg1 and GetArg2 are passed on unchanged.
                CAndroidApplication.onScroll(e.getPointerId(0), sf_event.GetSecondEvent().getX(0), sf_event.GetSecondEvent().getY(0),sf_event.GetArg1(), sf_event.GetArg2());
	        }
	        else if(sf_event.getEventType() == GestureMotionEvent.MotionEventType.DoubleTap)
	        {
	            CAndroidApplication.onDoubleTap(e.getPointerId(0),sf_event.GetFirstEvent().getX(0),sf_event.GetFirstEvent().getY(0));
	        }
	        else if(sf_event.getEventType() == GestureMotionEvent.MotionEventType.Tap)
	        {
	           CAndroidApplication.onTap(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	        }
	        else if(sf_event.getEventType() == GestureMotionEvent.MotionEventType.LongPress)
	        {
	            CAndroidApplication.onLongPress(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	        }
	        else if (sf_event.getEventType() == GestureMotionEvent.MotionEventType.SwipeRight)
	        {
	            CAndroidApplication.onSwipeRight(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	        }
	        else if (sf_event.getEventType() == GestureMotionEvent.MotionEventType.SwipeLeft)
	        {
	            CAndroidApplication.onSwipeLeft(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	
	        }
	        else if( sf_event.getEventType() == GestureMotionEvent.MotionEventType.SwipeUp)
	        {
	            CAndroidApplication.onSwipeUp(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	        }
	        else if( sf_event.getEventType() == GestureMotionEvent.MotionEventType.SwipeDown)
	        {
	            CAndroidApplication.onSwipeDown(e.getPointerId(0),sf_event.GetFirstEvent().getX(0), sf_event.GetFirstEvent().getY(0));
	        }
	        else
	        {
	            // Any type not matched above is treated as a raw touch and goes through the begin,
	            // end and move logic.
	            handleEvent(e);
	        }
    	}
    }

    public void handleEvent(MotionEvent event)
    {
        // Masking removes the pointer index bits. For example, a second finger going down gives
        // getAction() 0x0105, and 0x0105 & 0xff is 5, ACTION_POINTER_DOWN.
        final int ice_action_code = event.getAction() & MotionEvent.ACTION_MASK;
        if (ice_action_code == MotionEvent.ACTION_DOWN) {
            CAndroidApplication.onTouchBegin(event.getPointerId(0), event.getX(0), event.getY(0));
        } else if (ice_action_code == MotionEvent.ACTION_UP) {
            CAndroidApplication.onTouchEnd(event.getPointerId(0), event.getX(0), event.getY(0));
        }
        else if(ice_action_code == MotionEvent.ACTION_POINTER_DOWN || ice_action_code == MotionEvent.ACTION_POINTER_UP) {
            final int pointer_id;
            final int index;
            // getActionIndex exists from API 8. Before that, the pointer index is taken from the
            // action bits and mapped to its id, since ids and indices differ once fingers lift
            // out of order.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                // On older versions the action bits hold the pointer index too, though the old
                // constant calls them the pointer id.
                index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // In the same example, (0x0105 & 0xff00) >> 8 gives index 1. The id is then looked
                // up, because a finger keeps its id while its index can shift.
                pointer_id = event.getPointerId(index);
                assert index != -1;
            } else {
                // Gives the same index as the mask and shift above.
                index = event.getActionIndex();
                pointer_id = event.getPointerId(index);
            }
            // Reads the position of the pointer that changed, not of index 0.
            final float x = event.getX(index);
            final float y = event.getY(index);
            if (ice_action_code == MotionEvent.ACTION_POINTER_DOWN)
                CAndroidApplication.onTouchBegin(pointer_id, x, y);
            else
                CAndroidApplication.onTouchEnd(pointer_id, x, y);
        }
        else {
            assert ice_action_code == MotionEvent.ACTION_MOVE;
            // A move event carries every pointer still down, so each one is reported under its own
            // id.
            for(int i = 0; i < event.getPointerCount(); ++i) {
                CAndroidApplication.onTouchMove(event.getPointerId(i), event.getX(i), event.getY(i));
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event, including actions for which this method returns false.
        gesturedetector.onTouchEvent(event);

        final int ice_action_code = event.getAction() & MotionEvent.ACTION_MASK;
        // we only care about the touch down, pointer down, touch up, pointer up, and motion events.
        return (ice_action_code == MotionEvent.ACTION_DOWN) ||
                (ice_action_code == MotionEvent.ACTION_UP) ||
                (ice_action_code == MotionEvent.ACTION_MOVE) ||
                (ice_action_code == MotionEvent.ACTION_POINTER_DOWN) ||
                (ice_action_code == MotionEvent.ACTION_POINTER_UP);
    }
}
