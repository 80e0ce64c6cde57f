package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseScreen;
import com.playphone.billing.PlayphoneBilling;
import com.skplanet.dodo.IapPlugin;
import com.telvinix.purchase.manager.PurchaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Purchases as the engine asks for them, through the store PurchaseManager.init picked. */
public class PurchaseTest extends EngineTestBase {
    /**
     * The map shape the engine passes to unlock, keyed by purchaseId.
     */
    private static final Map<String, String> GOLD = Collections.singletonMap("purchaseId", "gold");
    private static final Map<String, String> GEMS = Collections.singletonMap("purchaseId", "gems");
    /**
     * Provider names for init; index i lines up with the prices and pay arrays below.
     */
    private static final String[] STORES = { "Amazon", "TStore", "Playphone" };
    /**
     * Set by startWithPlay; payNextPurchase on it makes the next purchase paid.
     */
    private StandInBillingService play;

    /** Starts the app with the stand-in Play billing service handed to its bind, as AppRun does. */
    private void startWithPlay() {
        Application app = RuntimeEnvironment.getApplication();
        play = new StandInBillingService(app);
        // Must be served before start, because setup is where the app binds billing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingService"), play);
        start();
        // Debug purchases off, so the real sku is bought.
        PurchaseManager.toggleDebugPurchase(false);
    }

    /** Calls on the game thread as the engine does, then lets the UI thread serve what they posted. */
    private static void engine(Runnable calls) {
        // Posted, then awaited with syncGameThread so the calls are done, then the main looper
        // drained so UI-thread work they posted runs.
        MainActivity.gameThread.post(calls);
        syncGameThread();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part: runs the purchase screen the buy intent started, hands its result back; returns the sku shown. */
    private String answerPurchaseScreen() {
        // Expects a started activity; with none this call returns null and the test fails.
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(StandInPurchaseScreen.class, shown).setup().get();
        // The request code is taken from the last IntentSender request, so the result goes back to
        // the request the buy started.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shown.getStringExtra("sku");
    }

    /**
     * Lines with the given prefix, in log order, which the debug test relies on.
     */
    private static List<String> said(String call) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ENGINE))
            if (item.msg.startsWith(call))
                lines.add(item.msg);
        return lines;
    }

    @Test
    public void googlePlayPurchaseEndsUnpaidAndPricesComeFromItsCatalogue() {
        startWithPlay();
        engine(() -> PurchaseManager.unlock(GOLD));
        assertEquals("gold", answerPurchaseScreen());
        // Unpaid on Play: the purchase fails with -1.
        awaitEngine("OnFail(gold, -1)");
        engine(() -> {
            PurchaseManager.queryPurchaseInfo("gold");
            PurchaseManager.queryPurchaseInfo("gems");
        });
        awaitEngine("ResponseProductInfo(gold, 0.99)");
        // Prices are compared exactly as the catalogue gives them.
        awaitEngine("ResponseProductInfo(gems, 1,99)");
        assertFalse(PurchaseManager.isPurchased("gold"));
    }

    @Test
    public void otherStoresEndUnpaidAndPricesComeFromTheirCatalogues() {
        start();
        // Row i holds the gold and gems prices expected from STORES[i].
        String[][] prices = { { "0.99", "1.99" }, { "1100", "2200" }, { "0.99", "1.99" } };
        for (int i = 0; i < STORES.length; i++) {
            // Cleared per store so the awaits only match this store's lines.
            ShadowLog.clear();
            PurchaseManager.init(activity, activity, STORES[i], new HashMap<String, String>());
            engine(() -> {
                PurchaseManager.unlock(GOLD);
                PurchaseManager.queryPurchaseInfo("gold");
                PurchaseManager.queryPurchaseInfo("gems");
            });
            awaitEngine("OnFail(gold, -2)");
            awaitEngine("ResponseProductInfo(gold, " + prices[i][0] + ")");
            awaitEngine("ResponseProductInfo(gems, " + prices[i][1] + ")");
            assertFalse(STORES[i], PurchaseManager.isPurchased("gold"));
        }
    }

    @Test
    public void aPurchaseWhoseSignatureFailsTheCheckFails() {
        startWithPlay();
        // Paid, yet the signature check fails, so it ends in OnFail with no OnSuccessfull.
        play.payNextPurchase();
        engine(() -> PurchaseManager.unlock(GOLD));
        answerPurchaseScreen();
        awaitEngine("OnFail(gold, -1)");
        assertTrue(said("OnSuccessfull").isEmpty());
        assertFalse(PurchaseManager.isPurchased("gold"));
    }

    @Test
    public void debugPurchasesBuyTheTestSkuAndAnswerInLaunchOrder() {
        startWithPlay();
        // With debug on, the screen shows android.test.purchased instead of gold.
        PurchaseManager.toggleDebugPurchase(true);
        engine(() -> {
            PurchaseManager.unlock(GOLD);
            PurchaseManager.unlock(GEMS);
        });
        assertEquals("android.test.purchased", answerPurchaseScreen());
        awaitEngine("OnFail(gems, -1)");
        PurchaseManager.toggleDebugPurchase(false);
        // Only one screen was answered, yet both unlocks fail, gold first.
        assertEquals(List.of("OnFail(gold, -1)", "OnFail(gems, -1)"), said("OnFail"));
    }

    @Test
    public void aPriceAskedForAgainWhileQueuedIsAnsweredOnce() {
        startWithPlay();
        engine(() -> {
            PurchaseManager.queryPurchaseInfo("gold");
            // The second ask for gold comes while the first is queued; syncing below lets a second
            // answer be logged if there were one.
            PurchaseManager.queryPurchaseInfo("gold");
        });
        awaitEngine("ResponseProductInfo(gold");
        syncGameThread();
        assertEquals(1, said("ResponseProductInfo(gold").size());
    }

    @Test
    public void consumeGivesBackOnlyThatSku() {
        start();
        Runnable[] pay = { PurchasingService::payNextPurchase, IapPlugin::payNextPurchase, PlayphoneBilling::payNextPurchase };
        for (int i = 0; i < STORES.length; i++) {
            ShadowLog.clear();
            PurchaseManager.init(activity, activity, STORES[i], new HashMap<String, String>());
            pay[i].run();
            pay[i].run();
            engine(() -> {
                PurchaseManager.unlock(GOLD);
                PurchaseManager.unlock(GEMS);
            });
            awaitEngine("OnSuccessfull(gems)");
            assertEquals(STORES[i], 1, said("OnSuccessfull(gold)").size());
            // Consuming gold must leave gems purchased; the next unlocks then fail gold with -2
            // and report gems as already bought.
            engine(() -> PurchaseManager.consume("gold"));
            assertFalse(STORES[i], PurchaseManager.isPurchased("gold"));
            assertTrue(STORES[i], PurchaseManager.isPurchased("gems"));
            engine(() -> {
                PurchaseManager.unlock(GOLD);
                PurchaseManager.unlock(GEMS);
            });
            awaitEngine("OnFail(gold, -2)");
            awaitEngine("OnAlreadyPurchased(gems)");
        }
    }

    @Test
    public void anUnknownProviderNameIsNoStore() {
        start();
        // An unknown provider picks no store: unlock and the price query leave no engine line
        // mentioning gold.
        PurchaseManager.init(activity, activity, "Nokia", new HashMap<String, String>());
        engine(() -> {
            PurchaseManager.unlock(GOLD);
            PurchaseManager.queryPurchaseInfo("gold");
        });
        syncGameThread();
        assertFalse(PurchaseManager.isPurchased("gold"));
        assertFalse(engineSaid("gold"));
    }
}
