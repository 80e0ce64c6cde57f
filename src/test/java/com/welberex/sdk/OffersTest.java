/*
 * Runs the game against a local offer server and checks the Welberex banner and offer flow end to
 * end. The engine asks for an anchor from the game thread, a BannerDialog shows its images, and a
 * touch opens the anchor's link and closes the banner. A finished offer reaches the engine as
 * onOfferComplete once a new session starts. Other tests cover the close cross, unknown and
 * already shown anchors, a wrong app signature, wrapper calls made before initialisation, and a
 * WelberexActivity subclass with its image cache. Each test gets a fresh server, stopped
 * afterwards together with any open banner and activity.
 */
package com.welberex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.telvinix.alawarservices.WelberexFrameworkWrapper;
import com.telvinix.sf.EngineTestBase;
import com.telvinix.sf.MainActivity;
import com.telvinix.sf.R;
import com.welberex.sdk.model.WelberexMedia;
import com.welberex.sdk.model.WelberexSession;
import com.welberex.sdk.utils.PreferenceUtils;
import com.welberex.server.OfferServer;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class OffersTest extends EngineTestBase {
    /**
     * Started before each test at the URL in the app's welberex_server_url resource.
     */
    private OfferServer server;

    @Before
    public void startServer() throws Exception {
        server = OfferServer.start(RuntimeEnvironment.getApplication().getString(R.string.welberex_server_url));
    }

    @After
    public void stopServer() {
        // Closes a banner left open and stops the activity, if the test started one, before the
        // server stops.
        Dialog banner = ShadowDialog.getLatestDialog();
        if (banner != null && banner.isShowing())
            banner.cancel();
        if (controller != null)
            controller.pause().stop();
        server.stop();
    }

    @Test
    public void bannersAndOffersReachThePlayerAndTheEngine() {
        start();
        // Waits for the SDK's log line that a session has started before any anchor is asked for.
        await(() -> logged("Session is started"));
        BannerDialog banner = show("a1");
        ImageView image = banner.findViewById(BannerDialog.MAIN_VIEW_ID);
        // The loaded main image is 96 px wide and the close cross is 32 px wide.
        assertEquals(96, image.getDrawable().getIntrinsicWidth());
        ImageView cross = banner.findViewById(BannerDialog.CROSS_VIEW_ID);
        assertEquals(32, cross.getDrawable().getIntrinsicWidth());
        // A single down touch at 10, 10 on the image is enough to follow the link and close the
        // banner.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> !banner.isShowing());
        // The link is opened as a started activity whose data is the anchor's URL.
        assertEquals("https://www.example.com/sf-game", shadowOf(activity).getNextStartedActivity().getDataString());
        // Asking for a1 again opens no new dialog, so the latest dialog is still the first banner.
        fromGameThread("a1");
        assertSame(banner, ShadowDialog.getLatestDialog());

        BannerDialog offer = show("o1");
        offer.findViewById(BannerDialog.MAIN_VIEW_ID).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await(() -> !offer.isShowing());
        assertEquals("market://details?id=com.example.puzzle", shadowOf(activity).getNextStartedActivity().getDataString());
        // The offer's completion is awaited only after a new session is started.
        WelberexFrameworkWrapper.startSession();
        awaitEngine("onOfferComplete(puzzle-install, 5)");
    }

    @Test
    public void crossClosesTheBannerAndAnUnknownAnchorShowsNothing() {
        start();
        BannerDialog banner = show("a1");
        banner.findViewById(BannerDialog.CROSS_VIEW_ID).performClick();
        assertFalse(banner.isShowing());
        // An anchor the server does not know shows no dialog and starts no activity.
        fromGameThread("zz");
        assertSame(banner, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shownAnchorIsNotShownAgainAndFinishingOfferCompletesUnseen() {
        start();
        await(() -> logged("Session is started"));
        // With a1 marked as shown in the preferences, asking for it shows nothing. o2 is completed
        // with no dialog at all, and its completion reaches the engine after the next session.
        PreferenceUtils.setAnchorShown(activity, "a1", true);
        fromGameThread("a1");
        fromGameThread("o2");
        await(() -> logged("Anchor o2 has been completed"));
        assertNull(ShadowDialog.getLatestDialog());
        WelberexFrameworkWrapper.startSession();
        awaitEngine("onOfferComplete(racing-return, 3)");
    }

    @Test
    public void wrongSignatureReachesOnErrorAndTheWrapperRefusesEveryCallBeforeInit() {
        start();
        await(() -> logged("Session is started"));
        // Re-initialising with a bad signature makes the next session request fail, and the
        // server's 403 text appears in the logged exception.
        WelberexFrameworkWrapper.init(activity, activity, "sf-game", "wrong");
        WelberexFrameworkWrapper.onCreate(null);
        WelberexFrameworkWrapper.startSession();
        await(() -> logged("Exception has happend: Server refused /session: 403 wrong signature for sf-game"));

        // after the failed session, two cache requests at once start a new one and get their anchors
        WelberexFrameworkWrapper.init(activity, activity, "sf-game", activity.getString(R.string.welberex_app_signature));
        WelberexFrameworkWrapper.onCreate(null);
        // Clearing the log lets the waits below see only this session's lines.
        ShadowLog.clear();
        WelberexFramework.sharedFramework().cacheInterstitial("a1");
        WelberexFramework.sharedFramework().cacheInterstitial("o1");
        await(() -> logged("Session is started") && logged("fireAnchorCachedEvent o1") && logged("fireAnchorCachedEvent a1"));
        assertFalse(logged("Exception has happend"));

        // Every argument is null, so each wrapper call below must be refused.
        WelberexFrameworkWrapper.init(null, null, null, null, null);
        ShadowLog.clear();
        WelberexFrameworkWrapper.onCreate(null);
        WelberexFrameworkWrapper.onStart();
        WelberexFrameworkWrapper.startSession();
        WelberexFrameworkWrapper.showInterstitial("a1");
        WelberexFrameworkWrapper.onStop();
        WelberexFrameworkWrapper.onDestroy();
        // One refusal per call from onCreate through onDestroy, six in all; each refusal lists
        // every missing setting, and the SDK itself logs nothing.
        assertEquals(6, ShadowLog.getLogsForTag("TelvinixWelberexFrameworkWrapper").stream().filter(l -> l.msg.endsWith(
                "failed. Welberex Framework is not initialzed! Activity is not set. PostCallback is not set. Observer is not set. AppId is empty. AppSignature is empty.")).count());
        assertTrue(ShadowLog.getLogsForTag("Welberex").isEmpty());
    }

    /**
     * A minimal WelberexActivity that keeps the session it is handed, so the test can read that
     * session's anchors.
     */
    public static class Shop extends WelberexActivity {
        WelberexSession session;

        public Shop() {
            super("sf-game", "5c1e0a7d93b24f68");
        }

        @Override
        public void onSessionStarted(WelberexSession session) {
            this.session = session;
        }
    }

    @Test
    public void welberexActivityRunsTheFrameworkAndClearCacheRemovesTheSessionsImages() throws Exception {
        // setup() takes the activity through create, start and resume, and the test then waits for
        // onSessionStarted to hand over the session.
        org.robolectric.android.controller.ActivityController<Shop> shop = Robolectric.buildActivity(Shop.class).setup();
        await(() -> shop.get().session != null);
        WelberexFramework framework = shop.get().getWelberexFramework();
        framework.showInterstitial("a1");
        await(() -> ShadowDialog.getLatestDialog().findViewById(BannerDialog.MAIN_VIEW_ID) != null);
        WelberexMedia media = shop.get().session.getAnchors().get("a1").getMedia();
        // Showing the anchor leaves both its landscape and portrait images in the cache under
        // their hashes; clearCache removes both.
        assertTrue(framework.getCache().contains(media.getLandscapeImageHash()));
        assertTrue(framework.getCache().contains(media.getPortraitImageHash()));
        framework.clearCache();
        assertFalse(framework.getCache().contains(media.getLandscapeImageHash()));
        assertFalse(framework.getCache().contains(media.getPortraitImageHash()));

        ShadowDialog.getLatestDialog().cancel();
        shop.pause().stop().destroy();
        // After destroy, the activity is no longer registered, so unregistering it returns false,
        // and startSession is refused with an IllegalStateException.
        assertFalse(framework.unregisterObserver(shop.get()));
        assertThrows(IllegalStateException.class, framework::startSession);
    }

    private boolean logged(String text) {
        // Matches a substring in any tag's log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text))
                return true;
        return false;
    }

    private static void await(BooleanSupplier condition) {
        // Polls for at most 10 s of wall time, running the main looper's pending work and sleeping
        // 5 ms each round; the final assert fails if the condition still does not hold.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5000000);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void fromGameThread(String anchor) {
        // Posts the request on the game thread as the engine would make it, syncs with that
        // thread, then idles the main looper so any dialog work posted there runs.
        MainActivity.gameThread.post(() -> WelberexFrameworkWrapper.showInterstitial(anchor));
        syncGameThread();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the anchor as the engine asks for it and waits for its image. */
    private static BannerDialog show(String anchor) {
        fromGameThread(anchor);
        // The dialog can exist before its content is set, so the wait also needs the main view to
        // be found.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(BannerDialog.MAIN_VIEW_ID) != null);
        return (BannerDialog) ShadowDialog.getLatestDialog();
    }
}
