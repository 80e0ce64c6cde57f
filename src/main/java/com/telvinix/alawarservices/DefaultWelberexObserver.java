/*
 * Receives callbacks from the Welberex SDK. Anchor, session and error events are only logged,
 * while each completed offer is forwarded to native code through onOfferComplete. The offer's tier
 * id is parsed as an integer and passed as the amount, with 1 used when parsing fails.
 */
package com.telvinix.alawarservices;

import com.welberex.sdk.WelberexException;
import com.welberex.sdk.WelberexObserver;
import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexCompletedOffer;
import com.welberex.sdk.model.WelberexSession;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

public class DefaultWelberexObserver implements WelberexObserver {
	private static final String TAG = "TelvinixDefaultWelberexObserver";

	private PostCallback mPostCallback;

	DefaultWelberexObserver(PostCallback postCallback) {
		mPostCallback = postCallback;
	}

	private static native void onOfferComplete(String offerId, int amount);

	@Override
	public void onAnchorCompleted(String anchorId, WelberexAnchor anchor) {
		Log.d(TAG, "Anchor " + anchorId + " has been completed");
	}

	@Override
	public void onAnchorShown(String anchorId, WelberexAnchor anchor) {
		Log.d(TAG, "Anchor " + anchorId + " has been shown");
	}

	@Override
	public void onError(WelberexException exception) {
		Log.d(TAG, "Exception has happend: " + exception.getMessage());
		exception.printStackTrace();
	}

	@Override
	public boolean onOfferCompleted(WelberexCompletedOffer offer) {
		Log.d(TAG, "Anchor " + offer.getId() + " has been completed.");
		if (offer.getTier() != null) {
			Log.d(TAG, "Anchor " + offer.getId() + " has been completed. Tier id is: " + offer.getTier().getId()
					+ ". Tier title is: " + offer.getTier().getTitle());
		}
		// Fallback amount: a tier id of "5" yields 5, while a null tier or a non-numeric id such
		// as "gold" throws into the catch below and leaves 1.
		int tierId = 1;
		try {
			tierId = Integer.parseInt(offer.getTier().getId());
		} catch (Exception e) {
			Log.w(TAG, "Can't convert tierId to int, considered amount as 1");
		}
		onOfferComplete(offer.getId(), tierId);
		// Returns true for every offer once it has been handed to native code.
		return true;
	}

	@Override
	public void onSessionStarted(WelberexSession session) {
		Log.d(TAG, "Session is started. Session: " + session.toString());
	}

}
