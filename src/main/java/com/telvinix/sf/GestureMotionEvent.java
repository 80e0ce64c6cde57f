package com.telvinix.sf;

import android.view.MotionEvent;

/**
 * Carries one or two MotionEvents and two floats from the UI thread to the game thread. The
 * gesture constructors keep their own copies, since the platform recycles the events it hands
 * the gesture listener; the Common constructor keeps the event as passed.
 */
public class GestureMotionEvent {
	private MotionEvent m_FirstEvent = null;
	private MotionEvent m_SecondEvent = null;
	private MotionEventType eventType;
	private float m_Arg1 = 0.f, m_Arg2 = 0.f;
	public MotionEventType getEventType() {
		return eventType;
	}
	public void setEventType(MotionEventType eventType) {
		this.eventType = eventType;
	}
	
	public enum MotionEventType {
		Common, Scroll, Fling, DoubleTap, Tap, LongPress, 
		SwipeRight, SwipeLeft, SwipeUp, SwipeDown
	}
	
	/**
	 * The second event stays null and both args 0.
	 */
	public GestureMotionEvent(MotionEvent _motionEvent) {
		m_FirstEvent = _motionEvent;
		this.eventType = MotionEventType.Common;
	}
	
	public GestureMotionEvent(MotionEventType _type, MotionEvent _firstEvent) {
		this.eventType = _type;
		m_FirstEvent = copy(_firstEvent);
	}

	/**
	 * The meaning of the args depends on the type: distanceX/Y for Scroll, and velocityX/Y for
	 * Fling and the swipes.
	 */
	public GestureMotionEvent(MotionEventType _type, 
									MotionEvent _firstEvent, 
									MotionEvent _secondEvent, 
									float _arg1, float _arg2) {
		m_FirstEvent = copy(_firstEvent);
		m_SecondEvent = copy(_secondEvent);
		this.eventType = _type;
		m_Arg1 = _arg1;
		m_Arg2 = _arg2;
	}
	
	/** The platform may hand onFling and onScroll a null first event; it stays null. */
	private static MotionEvent copy(MotionEvent _event) {
		return _event == null ? null : MotionEvent.obtain(_event);
	}

	public MotionEvent GetFirstEvent() {
		return m_FirstEvent;
	}

	public MotionEvent GetSecondEvent() {
		return m_SecondEvent;
	}

	public float GetArg1() {
		return m_Arg1;
	}

	public float GetArg2() {
		return m_Arg2;
	}
}
