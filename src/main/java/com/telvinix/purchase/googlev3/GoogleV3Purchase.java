/*
 * Wraps a billing helper (IabHelper) behind the AndroidPurchase interface and keeps each SKU's
 * purchase state in SharedPreferences as AVAILABLE, PENDING or PURCHASED. startPurchase marks a
 * SKU PENDING and launches the store flow, and the finish listeners then mark it PURCHASED or
 * AVAILABLE and report back through the base class helpers. Price lookups are queued in sQueryList
 * and served by a self-repeating asyncRequestPurchaseInfo chain. The private init creates sHelper,
 * so it has to run before unlock, consume or handleActivityResult. In debug mode every store call
 * uses the test SKU, while sSkus remembers which real SKUs are waiting for a result.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public final class GoogleV3Purchase extends AndroidPurchase {

	private static final String TAG = "StargazeBillingV3Wrapper";
	private static final int REQUEST_WAIT_TIME = 5000;
	private static final String PURCHASING_STATES = "PurchasingStates";
	private static final String TEST_SKU = "android.test.purchased";

	private static final String PARAMETER_PUBLIC_KEY = "public_key";
	
    /**
     * Single shared object: the constructor is private, and PurchaseManager registers this
     * instance under a store name.
     */
    public static final GoogleV3Purchase instance = new GoogleV3Purchase();
	
	private static String sPublicKey;
	/**
	 * Created by the private init and set back to null by dispose.
	 */
	private static IabHelper sHelper;
	/**
	 * Store Purchase objects keyed by SKU; consume needs the stored object, so a SKU that is
	 * absent here cannot be consumed.
	 */
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
	/**
	 * SKUs still waiting for price details. queryPurchaseInfo and processResoponsePurchaseInfo
	 * change it only while holding its lock.
	 */
	private static Queue<String> sQueryList = new LinkedList<String>();
	static final int RC_REQUEST = 12379; // random but unique to the application request code
	/**
	 * FIFO of real SKUs in debug mode: startPurchase appends one per purchase and each success or
	 * failure report polls the oldest, so results are matched to requests in launch order.
	 */
	private static LinkedList<String> sSkus = new LinkedList<String>(); // for debug purchase
	
	/**
	 * Stored by ordinal, so AVAILABLE is 0, PENDING 1 and PURCHASED 2 in preferences; reordering
	 * the constants changes the meaning of saved values.
	 */
	private enum PurchaseStates {
		AVAILABLE, PENDING, PURCHASED
	}
	
	/**
	 * On success it replaces sPurchases with the store's purchase map, then marks each SKU in the
	 * sku map that has a purchase as PURCHASED and reports it through purchaseSuccessfull, so
	 * owned items are reported again at startup. On failure nothing changes.
	 */
	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    @Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");
	        if (result.isFailure()) {
	            Log.e(TAG, "Failed to query inventory: " + result);
	        } 
	        else {
	            Log.d(TAG, "Query inventory was successful.");	            
	            sPurchases.clear();
	            sPurchases.putAll(inventory.mPurchaseMap);
	            
	            // processing purchased skus
	            Set<String> skuItems = inventory.mSkuMap.keySet();
	            for (String sku : skuItems) {
	            	if (inventory.hasPurchase(sku)) {	            		
	            		instance.purchaseSuccessfull(sku);
	            	} 
	            }
	            
	            Log.d(TAG, "Initial inventory query finished.");
	        }
	    }
	};
	
	/**
	 * Failure resets the SKU to AVAILABLE through purchaseFailed; success records the Purchase in
	 * sPurchases before purchaseSuccessfull so a later consume can find it.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    @Override
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	        
	        if (result.isFailure()) {
	            Log.e(TAG, "Error purchasing: " + result);
	            instance.purchaseFailed(purchase.getSku());
	            return;
	        }      
	        else if (result.isSuccess()) {
		        Log.d(TAG, "Purchase successful.");
		        
		        String sku = purchase.getSku();
		        sPurchases.put(sku, purchase);
		        instance.purchaseSuccessfull(sku);
	        }	        
	    }
	};
	
	/**
	 * A successful consume returns the SKU to AVAILABLE so it can be bought again; on failure the
	 * state stays PURCHASED.
	 */
	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	public void unlock(Map<String, String> parameters) {
		if (parameters != null) {
			// The store SKU comes from the "purchaseId" entry; a null map is ignored.
			String sku = parameters.get("purchaseId");
			startPurchase(sku);
		}
	}
	
	@Override
	public void purchaseCurrency(Map<String, String> parameters) {
		// Currency purchases take the same path as unlock.
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(String sku) {	
		// In debug mode every SKU answers with the test SKU's stored state.
		if (sIsDebug) {
			sku = TEST_SKU;
		}
		
		return readPurchaseState(sku) == PurchaseStates.PURCHASED.ordinal();
	}
	
    @Override
    public void consume(String sku) {
    	if (sIsDebug) {
    		sku = TEST_SKU;
    	}
    	
    	Purchase purchase = sPurchases.get(sku);
    	// Runs only when a Purchase object was recorded and the stored state is PURCHASED;
    	// otherwise nothing happens and no callback follows.
    	if (purchase != null && readPurchaseState(sku) == PurchaseStates.PURCHASED.ordinal()) {
			sHelper.consumeAsync(purchase, sConsumeFinishedListener);
    	}
	}
	
	/**
	 * Removes each SKU that came back with details from sQueryList, strips its price text and
	 * forwards it; SKUs missing from the response stay queued and are asked for again on the next
	 * pass of the chain.
	 */
	private void processResoponsePurchaseInfo(IabResult result, Inventory inv) {
		synchronized (sQueryList) {
			Log.d(TAG, "Result: " + result.toString());
			if (inv == null) {
				Log.d(TAG, "Inventory is null!");
			}
			else 
			{          			    
			    for (SkuDetails skuDetail : inv.getAllSkus()) {
			        // price
		    		if(skuDetail != null) {		    		    
			            String skuItemId = skuDetail.getSku();
			            sQueryList.remove(skuItemId);
			            String price = stripCurrency(skuDetail.getPrice());
			            Log.d(TAG, "Price for sku " + skuItemId + " is: " + price);
			            
			            responseProductInfo(skuItemId, price);
		    		}
			    }
			}
		}
	}
	
	private void asyncRequestPurchaseInfo() {
        // An empty queue ends the request chain.
        if(sQueryList.size() == 0) {
        	return;
        }
		
		if (sHelper.mSetupDone == false) {
			return;
		}
		
    	// While the helper runs another async operation, a background thread waits
    	// REQUEST_WAIT_TIME ms (5 seconds) and then posts the retry, so the helper is called again
    	// from the main thread.
    	if (sHelper.mAsyncInProgress) {
    	    Log.d(TAG, "sHelper is busy or broken, wait for a while ");
    	    new Thread(new Runnable() {
                 public void run() {
                     try 
                     {
                         Log.d(TAG, "sHelper is busy, time to try again ");
                         Thread.sleep(REQUEST_WAIT_TIME);
                         
                         sPostCallback.postToMainThread(new Runnable() {
                             public void run() 
                             {
                                 asyncRequestPurchaseInfo();    
                             }
                         });
                     }
                     catch(InterruptedException e) {
                         Log.d(TAG, "Can't repeat async request!");
                         e.printStackTrace();
                     }
                 }
             }).start();
    	    
    	    return;
    	}
    
    	Log.d(TAG, "sHelper is free, try to make request");
    	List<String> queryList;
    	// Copied under the lock so the query works on a fixed list while queryPurchaseInfo may
    	// keep adding SKUs.
    	synchronized (sQueryList) {
    	    queryList = new ArrayList<String>(sQueryList);    	    
		}

        sHelper.queryInventoryAsync(true, queryList, new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				processResoponsePurchaseInfo (result, inv);
				// Calling again after each response keeps the chain going until the queue is
				// empty.
				asyncRequestPurchaseInfo();
			}	
		});
	}

	@Override
	public void queryPurchaseInfo(String sku) {
		Log.d(TAG, "New purchase info request: " + sku);
		int count;
		synchronized (sQueryList) {
			// A SKU that is already queued is not added twice.
			if (sQueryList.contains(sku)) {		
				return;
			}
			
			// Example: with an empty queue, "a" gives count 0 and starts a request; "b" added
			// while that request runs gives count 1 and is picked up when the response handler
			// calls asyncRequestPurchaseInfo again.
			count = sQueryList.size();
			sQueryList.add(sku);
		}
		
		// only the first queued sku starts the request chain
		if (count == 0) {
			Log.d(TAG, "Start async request.");
			asyncRequestPurchaseInfo();
		}
	}
	
	@Override
	public void init(Map<String, String> parameters) {
		if (parameters != null) {
			// findParameter throws IllegalStateException when the public key is in neither the map
			// nor the string resources; sActivity was already set by the base init.
			String publicKey = findParameter(parameters, PARAMETER_PUBLIC_KEY);
			init(sActivity, publicKey);
		}
	}
	
    @Override
    public void resume() {
    	
    }
    
    @Override
    public void pause() {
    	
    }
	
	// It's important to dispose of the helper here!
	@Override
	public void dispose() {
	    if (sHelper != null) {
	    	sHelper.dispose();
	    }
	    // A later init builds a new helper.
	    sHelper = null;
	}
	
	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		sHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSuccessfull(String sku) {
		super.onSuccessfull(sku);
	}

	@Override
	public void onAlreadyPurchased(String sku) {
		super.onAlreadyPurchased(sku);
	}

	@Override
	public void onFail(String sku, int errCode) {
		super.onFail(sku, errCode);
	}
	
	private GoogleV3Purchase() {
		
	}
	
	private void init(Activity activity, String publicKey) {
		sActivity = activity;
		sPublicKey = publicKey;
		
	    sHelper = new IabHelper(sActivity, sPublicKey);
	    sHelper.enableDebugLogging(true);
	    
	    // Setup runs asynchronously; the owned inventory is queried only after it succeeds, and a
	    // failed setup is only logged.
	    sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	            Log.d(TAG, "Setup finished.");

	            if (!result.isSuccess()) {
	                // there was a problem.
	                Log.e(TAG, "Problem setting up in-app billing: " + result);
	                return;
	            }

	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            Log.d(TAG, "Setup successful. Querying inventory.");
	            sHelper.queryInventoryAsync(sGotInventoryListener);
	        }
	    });
	}
	
	private void startPurchase(String sku) {
		String usedSku = sku;
		if (sIsDebug) {
    		usedSku = TEST_SKU;
    	}
		
		// Marking PENDING happens before the flow launches. In debug mode the state key is the
		// test SKU, so the real SKU's own state is not touched.
		changePurchaseState(usedSku, PurchaseStates.PENDING.ordinal());
		
		// remember the real sku, the test sku is sent to the store
		if (sIsDebug) {
			sSkus.addLast(sku);
		}
		
		sHelper.launchPurchaseFlow(sActivity, usedSku, RC_REQUEST, sPurchaseFinishedListener);
	}
	
	private void changePurchaseState(String sku, int state) {
		// commit writes synchronously, so the state is stored before the caller continues, and it
		// persists across app restarts.
		SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    
        editor.putInt(sku, state);
        editor.commit();
	}
	
	private int readPurchaseState(String sku) {
		SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		// SKUs never stored read as AVAILABLE.
		return settings.getInt(sku, PurchaseStates.AVAILABLE.ordinal());
	}
	
	/**
	 * Example: in debug mode startPurchase("gold") marks the test SKU PENDING and queues "gold";
	 * when the store reports success, the test SKU becomes PURCHASED, "gold" is polled and
	 * onSuccessfull("gold") is sent. With nothing queued, as for a test purchase found at startup,
	 * no success is reported.
	 */
	private void purchaseSuccessfull(String sku) {
		if (sIsDebug) {
    		sku = TEST_SKU;
    	}
		
		changePurchaseState(sku, PurchaseStates.PURCHASED.ordinal());

		if (sIsDebug) {
			String realSku = sSkus.poll();			
			Log.d(TAG, "[Debug mode] Real sku is: " + realSku);
			
			if (realSku != null)
				instance.onSuccessfull(realSku);
		}
		else {
			instance.onSuccessfull(sku);
		}
	}
	
	/**
	 * Mirrors purchaseSuccessfull with AVAILABLE and DEFAULT_ERROR_CODE; in debug mode the failure
	 * is reported with whatever poll returns, which is null when nothing is queued.
	 */
	private void purchaseFailed(String sku) {
		if (sIsDebug) {
    		sku = TEST_SKU;
    	}
		
		changePurchaseState(sku, PurchaseStates.AVAILABLE.ordinal());
		
		if (sIsDebug) {
			String realSku = sSkus.poll();
			instance.onFail(realSku, DEFAULT_ERROR_CODE);
		}
		else {
			instance.onFail(sku, DEFAULT_ERROR_CODE);
		}
	}
}
