package com.telvinix.billing;

/**
 * The Market billing service's numbers: the response codes it answers and the purchase states of
 * its orders, each enum in the service's order, so that ordinal() is the service's number.
 */
public final class MarketConstants {

	private MarketConstants() {
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/** The state for the service's purchase-state number, or null for a number it doesn't know. */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return index >= 0 && index < values.length ? values[index] : null;
		}
	}
}
