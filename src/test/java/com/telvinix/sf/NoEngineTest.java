package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs in its own JVM without the engine library on the path (see pom.xml). */
public class NoEngineTest extends EngineTestBase {
    @Test
    public void aDeviceWithoutTheEngineLibraryIsToldItIsNotSupported() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Sorry, your device is no longer supported!", shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // the engine loop can't run; the player presses Home instead of OK, and the pause returns
        showSurface(c.get());
        awaitLog("GameThread", "game thread exited");
        c.pause();
    }
}
