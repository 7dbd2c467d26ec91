/*
 * Stand-in for the Stripe Android SDK's payment confirmation screen (card authentication): no
 * payment is taken here, so it only hands the step back to the caller, which then asks
 * Stripe.onPaymentResult.
 */
package com.stripe.android;

import android.app.Activity;
import android.os.Bundle;

public class PaymentConfirmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
