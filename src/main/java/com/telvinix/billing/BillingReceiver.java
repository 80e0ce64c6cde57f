package com.telvinix.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the Market billing service's notifications (declared in the manifest) and hands them to
 * the InAppBilling that onStart set; with none set it drops them.
 */
public class BillingReceiver extends BroadcastReceiver {

	static InAppBilling billing;

	@Override
	public void onReceive(Context context, Intent intent) {
		InAppBilling billing = BillingReceiver.billing;
		if (billing == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			billing.onInAppNotify(intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			billing.onResponseCode(intent.getLongExtra("request_id", -1),
					intent.getIntExtra("response_code", MarketConstants.ResponseCode.RESULT_ERROR.ordinal()));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			billing.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"),
					intent.getStringExtra("inapp_signature"));
		}
	}
}
