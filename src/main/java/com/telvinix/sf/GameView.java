package com.telvinix.sf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the engine draws on. Surface changes are handed to MainActivity.gameThread, and
 * every touch is queued there as a copy, since the platform recycles the original.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    private final TouchHandler mTouchHandler;

    public GameView(Context context, TouchHandler touchHandler) {
        super(context);
        mTouchHandler = touchHandler;
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MainActivity.gameThread.surfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        MainActivity.gameThread.surfaceChanged(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MainActivity.gameThread.surfaceDestroyed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        MainActivity.gameThread.addEvent(new GestureMotionEvent(MotionEvent.obtain(event)));
        return mTouchHandler.onTouchEvent(event);
    }
}
