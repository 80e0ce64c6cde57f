/*
 * Declares the native entry points that the Java side calls for drawing, touch and gesture
 * notifications with a pointer id and position, hardware buttons, render-size changes and pause,
 * resume and stop. Every method is static and implemented natively, so the library that holds them
 * has to be loaded before any call.
 */
package com.telvinix.sf;

public class CAndroidApplication {
	public static native void appDraw();
	public static native void onTouchBegin(int pointer_id, float x, float y);
	public static native void onTap(int pointer_id, float x, float y);
	public static native void onScroll(int pointer_id, float x, float y, float dx, float dy);
	public static native void onSwipeLeft(int pointer_id, float x, float y);
	public static native void onSwipeRight(int pointer_id, float x, float y);
	public static native void onSwipeUp(int pointer_id, float x, float y);
	public static native void onSwipeDown(int pointer_id, float x, float y);
	public static native void onDoubleTap(int pointer_id, float x, float y);
	public static native void onTouchEnd(int pointer_id, float x, float y);
	public static native void onTouchMove(int pointer_id, float x, float y);
	public static native void onLongPress(int pointer_id, float x, float y);
	public static native void onSearchButton();
	public static native void onBackButton();
	public static native void onMenuButton();
	public static native void onRenderRectChanged(int width, int height);
	public static native boolean isDebugAssembly();
	
	public static native void pause();
	public static native void resume();
	public static native void stop();
}
