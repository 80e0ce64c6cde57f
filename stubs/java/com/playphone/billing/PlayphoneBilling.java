/*
 * Stand-in for the Playphone store SDK's billing, which no reachable registry serves: only the
 * calls PlayphonePurchase makes, in a shape of its own (no published API is copied). It sells the
 * items of its own small catalogue below and answers each request later on the main thread,
 * through the game's Listener. It answers unpaid: the player cancels the purchase, unless a test's
 * own call, payNextPurchase(), pays for the next one. What the player owns is kept per game id in
 * a preferences file of the stand-in's own, as the store keeps it across runs.
 */
package com.playphone.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class PlayphoneBilling {
    public static final int RESULT_PURCHASED = 0;
    public static final int RESULT_CANCELED = 1;
    public static final int RESULT_ALREADY_OWNED = 2;
    public static final int RESULT_UNKNOWN_ITEM = 3;

    /** item id, price as the store shows it */
    private static final String[][] CATALOGUE = {
        { "gold", "USD 0.99" },
        { "gems", "USD 1.99" },
    };

    private static int paidPurchases;

    public interface Listener {
        /** result: one of the RESULT_ codes */
        void onPurchaseResult(String itemId, int result);

        void onItemPrice(String itemId, String price);

        void onOwnedItems(List<String> itemIds);
    }

    private final SharedPreferences owned;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PlayphoneBilling(Context context, String gameId, Listener listener) {
        owned = context.getSharedPreferences("playphone-billing-stand-in." + gameId, Context.MODE_PRIVATE);
        this.listener = listener;
    }

    public static PlayphoneBilling start(Context context, String gameId, Listener listener) {
        return new PlayphoneBilling(context, gameId, listener);
    }

    /** Test hook: the player pays for one more purchase. */
    public static void payNextPurchase() {
        paidPurchases++;
    }

    public void buy(final String itemId) {
        final int result;
        if (price(itemId) == null) {
            result = RESULT_UNKNOWN_ITEM;
        } else if (owned.contains(itemId)) {
            result = RESULT_ALREADY_OWNED;
        } else if (paidPurchases > 0) {
            paidPurchases--;
            owned.edit().putBoolean(itemId, true).commit();
            result = RESULT_PURCHASED;
        } else {
            result = RESULT_CANCELED;
        }
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchaseResult(itemId, result);
            }
        });
    }

    /** Answers only for items in the catalogue. */
    public void requestItemPrice(final String itemId) {
        final String price = price(itemId);
        if (price != null) {
            handler.post(new Runnable() {
                public void run() {
                    listener.onItemPrice(itemId, price);
                }
            });
        }
    }

    public void requestOwnedItems() {
        final List<String> items = new ArrayList<String>(owned.getAll().keySet());
        handler.post(new Runnable() {
            public void run() {
                listener.onOwnedItems(items);
            }
        });
    }

    /** Gives a consumable back: the player no longer owns it. */
    public void consume(String itemId) {
        owned.edit().remove(itemId).commit();
    }

    /** Ends the session: answers not yet given are dropped. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    private static String price(String itemId) {
        for (String[] item : CATALOGUE)
            if (item[0].equals(itemId))
                return item[1];
        return null;
    }
}
