package com.telvinix.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sku's details as the store lists them; the price is the store's text, currency included.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mSku = details.getString("productId");
		mPrice = details.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
