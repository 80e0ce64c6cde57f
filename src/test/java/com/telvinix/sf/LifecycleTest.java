package com.telvinix.sf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LifecycleTest extends EngineTestBase {
    /** The launcher, with the process exit that ends a stopped game left out. */
    public static class QuitActivity extends GameActivity {
        /**
         * Set by onGameStopped, which the stopGame test expects to be called.
         */
        boolean stopped;

        @Override
        protected void onGameStopped() {
            stopped = true;
        }
    }

    private boolean key(int code) {
        // Returns whether the activity claimed the key.
        return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void backMenuAndSearchReachTheEngineOtherKeysDoNot() {
        start();
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertTrue(key(KeyEvent.KEYCODE_SEARCH));
        assertFalse(key(KeyEvent.KEYCODE_A));
        // The key calls reach the engine on the game thread, so this waits for them to be logged.
        syncGameThread();
        assertTrue(engineSaid("onBackButton()") && engineSaid("onMenuButton()") && engineSaid("onSearchButton()"));
    }

    @Test
    public void pauseResumeAndANewSurfaceSizeReachTheEngine() {
        start();
        controller.pause();
        assertTrue(engineSaid("pause()"));
        controller.resume();
        assertTrue(engineSaid("resume()"));
        holder(activity).emitSurfaceChanged(PixelFormat.RGBA_8888, 1024, 600);
        // The same size twice: the count below expects only the first change to reach the engine.
        holder(activity).emitSurfaceChanged(PixelFormat.RGBA_8888, 1024, 600);
        syncGameThread();
        int changes = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE))
            changes += item.msg.startsWith("onRenderRectChanged") ? 1 : 0;
        assertTrue(engineSaid("onRenderRectChanged(1024, 600)") && changes == 1);
    }

    @Test
    public void theGameResumesOnlyWithBothResumeAndFocus() {
        start();
        controller.pause();
        // With focus lost, resume alone must not resume the game; regaining focus does.
        activity.onWindowFocusChanged(false);
        controller.resume();
        assertFalse(engineSaid("resume()"));
        activity.onWindowFocusChanged(true);
        assertTrue(engineSaid("resume()"));
    }

    @Test
    public void stopGameFinishesAndDestroyEndsTheEngineLoop() {
        QuitActivity quit = start(QuitActivity.class);
        // stopGame is called from the game thread, as the engine itself would.
        MainActivity.gameThread.post(new Runnable() {
            @Override
            public void run() {
                MainActivity.gameThread.stopGame();
            }
        });
        syncGameThread();
        // Drains the main looper so UI-thread work from stopGame runs before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quit.isFinishing() && quit.stopped);
        // Destroying the activity must stop the engine and end its loop, logged as runGame: end.
        controller.pause().stop().destroy();
        assertTrue(engineSaid("stop()"));
        assertTrue(engineSaid("runGame: end"));
    }
}
