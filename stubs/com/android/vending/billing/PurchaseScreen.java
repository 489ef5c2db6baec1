/*
 * Stand-in for Google Play's purchase screen (the Play Store's own activity, not reachable here).
 * Nobody pays on it: it ends at once as when the user backs out, RESULT_CANCELED with RESPONSE_CODE
 * 1 (user canceled). A paid purchase comes only from InAppBillingService.completePurchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", InAppBillingService.USER_CANCELED));
        finish();
    }
}
