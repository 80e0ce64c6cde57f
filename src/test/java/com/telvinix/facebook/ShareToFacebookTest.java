/*
 * Exercises ShareToFacebook under Robolectric, posting each call to the engine's game thread. The
 * test then waits for the engine messages OnLoginSuccessful, OnMessageShared or OnLoginFail, or
 * for a facebook log line. Posts land on LocalPlayer's wall and are read back through lastPost.
 * Network loss is simulated by clearing the shadow ConnectivityManager's active network. The cases
 * cover login, text and picture sharing, posting switched off, a retry after a permission request,
 * a closed session and offline use.
 */
package com.telvinix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.LocalPlayer;
import com.facebook.Session;
import com.telvinix.sf.EngineTestBase;
import com.telvinix.sf.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

public class ShareToFacebookTest extends EngineTestBase {
    @Before
    public void freshFacebook() {
        // Posting permission and the active session are static, so each test resets them to keep
        // earlier tests from leaking in.
        ShareToFacebook.allowPost(true);
        Session.setActiveSession(null);
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a missing file decodes to null, as on a device
    }

    /**
     * Calls go through the game thread, as they would from the engine.
     */
    private static void onGameThread(Runnable call) {
        MainActivity.gameThread.post(call);
    }

    private static LocalPlayer.Post lastPost() {
        List<LocalPlayer.Post> wall = LocalPlayer.wall();
        // Fails on an empty wall; it is used only after a share has been awaited.
        return wall.get(wall.size() - 1);
    }

    /**
     * Game-thread work may post to the UI looper, which may post back, so the game thread is
     * drained on both sides of idling the main looper.
     */
    private static void settle() {
        syncGameThread();
        shadowOf(Looper.getMainLooper()).idle();
        syncGameThread();
    }

    private void logIn() {
        start();
        onGameThread(ShareToFacebook::login);
        awaitEngine("OnLoginSuccessful(" + LocalPlayer.ID + ")");
    }

    @Test
    public void logsInAndSharesTextAndPicturesOnThePlayersWall() throws Exception {
        logIn();
        controller.pause().resume(); // the UI helper now hears the player's session
        onGameThread(() -> {
            ShareToFacebook.setMessageText("hi");
            ShareToFacebook.share();
        });
        // share() without an id reports 0.
        awaitEngine("OnMessageShared(0)");
        assertEquals("hi", lastPost().message);
        // Sharing asked for publish permission and got it.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertTrue(ShadowLog.getLogsForTag("facebook").stream()
                .anyMatch(line -> line.msg.startsWith("UI helper callback")));

        File picture = new File(activity.getFilesDir(), "score.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", picture);
        onGameThread(() -> ShareToFacebook.shareImage(picture.getPath(), "my score", 7));
        awaitEngine("OnMessageShared(7)");
        assertEquals("my score", lastPost().message);
        assertEquals(4, lastPost().picture.getWidth());
        assertEquals(3, lastPost().picture.getHeight());

        // The path does not exist, so the picture decodes to null and the message is posted alone.
        onGameThread(() -> ShareToFacebook.shareImage(picture.getPath() + ".gone", "no picture", 8));
        awaitEngine("OnMessageShared(8)");
        assertEquals("no picture", lastPost().message);
        assertNull(lastPost().picture);
    }

    @Test
    public void withoutPostingAllowedNothingIsPostedAndTheStorePageOpens() throws Exception {
        ShareToFacebook.allowPost(false);
        start();
        int posts = LocalPlayer.wall().size();
        File picture = new File(activity.getFilesDir(), "score.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", picture);
        onGameThread(() -> {
            ShareToFacebook.shareImage(picture.getPath(), "not allowed", 9);
            ShareToFacebook.openMarketPage();
        });
        settle();
        // openMarketPage starts a view of the Facebook app's store page.
        assertEquals("market://details?id=com.facebook.katana",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(posts, LocalPlayer.wall().size());
        // With posting off, the shareImage call neither posts nor reports back.
        assertFalse(engineSaid("OnMessageShared(9)"));
    }

    @Test
    public void theRetryAfterThePermissionRequestAsksNoMoreAndStops() {
        logIn();
        int posts = LocalPlayer.wall().size();
        // Per the test's name, true marks this as the retry after asking for publish permission;
        // it must neither ask again nor post.
        onGameThread(() -> ShareToFacebook.postToWall("still refused", 4, true));
        // No engine message comes here, so the test waits on the logged response.
        awaitLog("facebook", "Response: ");
        assertFalse(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertEquals(posts, LocalPlayer.wall().size());
        assertFalse(engineSaid("OnMessageShared(4)"));
    }

    @Test
    public void aClosedSessionIsReopenedAndThePostGoesThrough() {
        logIn();
        Session closed = Session.getActiveSession();
        closed.close();
        onGameThread(() -> ShareToFacebook.postToWall("again", 3, false));
        awaitEngine("OnMessageShared(3)");
        assertEquals("again", lastPost().message);
        // Reference check: a new session replaced the closed one.
        assertTrue(Session.getActiveSession() != closed);
    }

    @Test
    public void loginReplacesASessionThatFailedAndKeepsAnOpenOne() {
        start();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Null active network info reads as offline; the old value is restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        onGameThread(() -> ShareToFacebook.share("offline", 6));
        settle();
        assertFalse(engineSaid("OnMessageShared(6)"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        onGameThread(ShareToFacebook::login);
        awaitEngine("OnLoginSuccessful(" + LocalPlayer.ID + ")");
        onGameThread(() -> ShareToFacebook.share("online", 5));
        awaitEngine("OnMessageShared(5)");

        Session open = Session.getActiveSession();
        ShadowLog.clear();
        onGameThread(ShareToFacebook::login);
        awaitEngine("OnLoginSuccessful(" + LocalPlayer.ID + ")");
        // A login over an open session keeps that same object and its publish permission.
        assertSame(open, Session.getActiveSession());
        assertTrue(open.getPermissions().contains("publish_actions"));
    }

    @Test
    public void aLoginWithoutNetworkFails() {
        start();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        onGameThread(ShareToFacebook::login);
        awaitEngine("OnLoginFail()");
        // A failed login leaves no active session.
        assertNull(Session.getActiveSession());
        assertFalse(engineSaid("OnLoginSuccessful"));
    }
}
