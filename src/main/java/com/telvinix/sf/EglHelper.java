/*
 * Sets up OpenGL ES 2 drawing on a window through EGL14, keeping the display, config, context and
 * surface in fields that the later calls use. start initializes the default display, picks a
 * config for mDepth and creates a context. createBackBufferSurface then wraps the holder's window
 * and makes it current, and swap presents each frame. destroySurface and finish release them
 * again. chooseDepth counts only before start, the one reader of mDepth.
 */
package com.telvinix.sf;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

/**
 * Owns the EGL display, context and window surface of the game view. Every call but chooseDepth
 * runs on the game thread.
 */
public class EglHelper {
    private int mDepth = 32;
    private EGLDisplay mDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLConfig mConfig;
    private EGLContext mContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Settles the back buffer depth the config is chosen for: 16, 24 or 32, anything else is
     * answered as is and gets a 32 bit config.
     */
    public int chooseDepth(DisplayMetrics metrics, int depth) {
        mDepth = depth;
        return depth;
    }

    public void start() {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mDisplay, version, 0, version, 1))
            throw new RuntimeException("eglInitialize failed");
        // Depth 16 asks for 5-6-5 RGB with no alpha, 24 for 8-8-8 with no alpha, and any other
        // value for 8-8-8-8.
        int red = mDepth == 16 ? 5 : 8, green = mDepth == 16 ? 6 : 8, blue = red;
        int alpha = (mDepth == 16 || mDepth == 24) ? 0 : 8;
        int[] attributes = {
            EGL14.EGL_RED_SIZE, red, EGL14.EGL_GREEN_SIZE, green, EGL14.EGL_BLUE_SIZE, blue,
            EGL14.EGL_ALPHA_SIZE, alpha, EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // A successful call can still match nothing, so a zero count is treated as failure too;
        // with room for one config, the first match is used.
        if (!EGL14.eglChooseConfig(mDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
            throw new RuntimeException("eglChooseConfig failed");
        mConfig = configs[0];
        int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mContext = EGL14.eglCreateContext(mDisplay, mConfig, EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (mContext == null || mContext == EGL14.EGL_NO_CONTEXT)
            throw new RuntimeException("eglCreateContext failed");
    }

    public void createBackBufferSurface(SurfaceHolder holder) {
        mSurface = EGL14.eglCreateWindowSurface(mDisplay, mConfig, holder, new int[] { EGL14.EGL_NONE }, 0);
        if (mSurface == null || mSurface == EGL14.EGL_NO_SURFACE)
            throw new RuntimeException("eglCreateWindowSurface failed");
        // Binds the context and surface to the calling thread, so GL calls must come from this
        // same thread.
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext))
            throw new RuntimeException("eglMakeCurrent failed");
    }

    public void swap() {
        EGL14.eglSwapBuffers(mDisplay, mSurface);
    }

    public void destroySurface() {
        // Unbinding first lets EGL free the surface now instead of deferring that while it is
        // current.
        EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mDisplay, mSurface);
        mSurface = EGL14.EGL_NO_SURFACE;
    }

    public void finish() {
        EGL14.eglDestroyContext(mDisplay, mContext);
        EGL14.eglTerminate(mDisplay);
        mContext = EGL14.EGL_NO_CONTEXT;
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
