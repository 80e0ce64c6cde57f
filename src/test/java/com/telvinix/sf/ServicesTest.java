/*
 * Tests services GameActivity, MainActivity's statics and GameThread offer the engine: error
 * dialogs, messages, links, UI-thread posting, device paths, expansion file lookup and overlay
 * views. Many of these calls land on the main looper, so idle() drains it before each check.
 */
package com.telvinix.sf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesTest extends EngineTestBase {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorsAreShownWithOrWithoutAnOkButton() {
        start();
        // A fatal error gets an OK button; the other kind is titled Error with an empty positive
        // button, and cancelling it finishes the activity.
        activity.onError("Out of memory", true);
        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of memory", shadowOf(fatal).getMessage());
        assertEquals("OK", fatal.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        activity.onError("Saving failed");
        AlertDialog soft = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(soft).getTitle());
        assertEquals("", soft.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        soft.cancel();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theEngineCanShowMessagesAndLinksAndReadTheDevice() {
        start();
        GameThread game = MainActivity.gameThread;
        game.showMessage("Level 2", "Well done");
        game.showLink("http://localhost/help");
        final boolean[] ran = new boolean[1];
        // MainActivity.post runs the runnable on the UI thread, so it has only run after idle.
        MainActivity.post(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        idle();
        assertTrue(ran[0]);
        assertEquals("Well done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/help", link.getDataString());
        // The screen size is the 800x480 surface handed over by showSurface.
        assertArrayEquals(new int[] { 800, 480 }, game.getScreenSize());
        assertEquals(activity.getFilesDir().getAbsolutePath(), game.getFilesDir());
        assertTrue(new File(game.getExternalsFilesDir()).isDirectory());
        assertEquals(activity.getPackageResourcePath(), game.getResourcesPackagePath());
    }

    @Test
    public void expansionFilesAreFoundByPrefixInTheObbDir() throws Exception {
        start();
        String dir = MainActivity.getExpansionFilesDir();
        // The directory sits under Android/obb/ for the package and already exists.
        assertTrue(dir.endsWith("/Android/obb/com.telvinix.sf/") && new File(dir).isDirectory());
        // An empty string, not null, when no main file is there.
        assertEquals("", MainActivity.getMainExpansionFileName());
        new File(dir, "main.3.com.telvinix.sf.obb").createNewFile();
        // A file without the main or patch prefix is never picked.
        new File(dir, "other.obb").createNewFile();
        assertEquals(dir + "main.3.com.telvinix.sf.obb", MainActivity.getMainExpansionFileName());
        assertEquals("", MainActivity.getPatchExpansionFileName());
        new File(dir, "patch.4.com.telvinix.sf.obb").createNewFile();
        assertEquals(dir + "patch.4.com.telvinix.sf.obb", MainActivity.getPatchExpansionFileName());
    }

    @Test
    public void overlayViewsCoverAndUncoverTheGame() {
        start();
        ViewGroup layout = (ViewGroup) activity.getView();
        GameView game = gameView(activity);
        TextView video = new TextView(activity);
        // The overlay becomes the layout's second child and hides the game view; removing it shows
        // the game again.
        activity.addVideoView(video);
        idle();
        assertSame(video, layout.getChildAt(1));
        assertEquals(View.INVISIBLE, game.getVisibility());
        activity.removeVideoView(video);
        idle();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, game.getVisibility());
        // setGameMainView swaps the layout's single child; null puts the game view back.
        MainActivity.setGameMainView(video);
        assertTrue(layout.getChildCount() == 1 && video.getParent() == layout);
        MainActivity.setGameMainView(null);
        assertTrue(layout.getChildCount() == 1 && game.getParent() == layout);
    }
}
