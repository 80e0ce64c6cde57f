/*
 * Stand-in for the Play Store's purchase screen that the billing service's buy intent opens. It
 * ends at once with what StandInBillingService decided for this purchase: the purchase data and
 * its signature when the purchase was paid, else cancelled by the player.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInPurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent purchase = getIntent();
        if (purchase.hasExtra("INAPP_PURCHASE_DATA"))
            setResult(RESULT_OK, new Intent().putExtras(purchase).putExtra("RESPONSE_CODE", 0));
        else
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
