/*
 * Checks that starting the launcher runs the engine loop: the engine logs its start, the game view
 * belongs to the activity, development mode is reported off, and frames get drawn.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends EngineTestBase {
    @Test
    public void launcherStartsTheEngineLoopOnItsSurface() {
        start();
        assertTrue(engineSaid("runGame: start"));
        assertSame(gameView(activity).getContext(), activity);
        assertTrue(ShadowLog.getLogsForTag("TelvinixEngine").get(0).msg.contains("SF_DEVELOPMENT is disabled"));
        awaitEngine("appDraw() frame 3");
    }
}
