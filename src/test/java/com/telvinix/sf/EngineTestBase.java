package com.telvinix.sf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app the way Android and a device do: the launcher activity, then its surface. The
 * engine stand-in logs what it is told under the tag GameEngine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {
    protected static final String ENGINE = "GameEngine";
    /**
     * Wildcard so start(Class) can keep controllers of subclasses such as LifecycleTest's
     * QuitActivity.
     */
    protected ActivityController<? extends GameActivity> controller;
    protected GameActivity activity;

    @Before
    public void freshEngine() {
        // Ending any thread still set and clearing the log gives each test an empty log and no
        // game thread left from before.
        endEngine();
        ShadowLog.clear();
    }

    @After
    public void endEngine() {
        if (MainActivity.gameThread != null)
            MainActivity.gameThread.requestExit();
        // Nulled right after the exit request, so the next start never finds the old thread.
        MainActivity.gameThread = null;
    }

    protected GameActivity start() {
        return start(GameActivity.class);
    }

    protected <T extends GameActivity> T start(Class<T> type) {
        // setup runs the activity through create and resume; the surface comes only afterwards in
        // showSurface, as on a device.
        ActivityController<T> c = Robolectric.buildActivity(type).setup();
        controller = c;
        activity = c.get();
        showSurface(activity);
        // Frame 1 proves the game thread is running; callers rely on MainActivity.gameThread being
        // set once this returns.
        awaitEngine("appDraw() frame 1");
        return c.get();
    }

    /** Hands the activity its 800x480 surface as a device does. */
    protected static void showSurface(GameActivity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = holder(activity);
        // Every callback hears surfaceCreated before the size arrives through surfaceChanged, the
        // order a real surface follows.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
    }

    protected static GameView gameView(GameActivity activity) {
        // The game view is the first child of the activity's view group; overlays are added after
        // it.
        return (GameView) ((android.view.ViewGroup) activity.getView()).getChildAt(0);
    }

    protected static ShadowSurfaceView.FakeSurfaceHolder holder(GameActivity activity) {
        return ((ShadowSurfaceView) shadowOf(gameView(activity))).getFakeSurfaceHolder();
    }

    protected static boolean engineSaid(String text) {
        return logged(ENGINE, text);
    }

    /**
     * A substring match, so "onPurchaseEvent" matches an event for any sku.
     */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                return true;
        return false;
    }

    protected static void awaitEngine(String text) {
        awaitLog(ENGINE, text);
    }

    /** Waits up to ten seconds for text logged under tag, running the UI thread meanwhile. */
    protected static void awaitLog(String tag, String text) {
        long end = System.currentTimeMillis() + 10000;
        // The main looper doesn't run by itself in these tests, so each pass drains it for
        // UI-thread work leading to the log, and the 5 ms sleep gives the game thread time.
        while (!logged(tag, text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        // On failure the message lists everything logged under the tag.
        assertTrue(tag + " never logged " + text + ": " + ShadowLog.getLogsForTag(tag), logged(tag, text));
    }

    /** Returns once the game thread has served everything queued before this call. */
    protected static void syncGameThread() {
        final CountDownLatch done = new CountDownLatch(1);
        MainActivity.gameThread.post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        try {
            // Bounded at ten seconds so a blocked game thread fails the test rather than hanging
            // it.
            assertTrue("game thread did not run", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
