package com.telvinix.purchase.googlev3;

/**
 * One purchase of a sku. A purchase the store made carries its token and the data the store
 * signed; the purchase of a flow that failed carries only its sku.
 */
public class Purchase {
	private final String mSku;
	final String mToken;
	private final String mOriginalJson;

	Purchase(String sku, String token, String originalJson) {
		mSku = sku;
		mToken = token;
		mOriginalJson = originalJson;
	}

	public String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase(sku " + mSku + ")" + (mOriginalJson != null ? ": " + mOriginalJson : "");
	}
}
