/*
 * Stand-in for the Stripe Android SDK, a billing service that is not rebuilt here: only what the
 * app calls. Card checks and tokens are made on the device; no payment is ever taken, so the
 * result of a payment confirmation is unpaid (onError). Only the tests set it to paid.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.Token;

public class Stripe {

    static final int PAYMENT_REQUEST_CODE = 50000;

    // no code of the app or of this stand-in sets it: the tests alone do
    private static boolean paid = false;

    /** Nothing reaches Stripe from here, so the publishable key is not kept. */
    public Stripe(Context context, String publishableKey) {
    }

    public void createCardToken(Card card, ApiResultCallback<Token> callback) {
        if (card.validateCard()) {
            callback.onSuccess(new Token(card));
        } else {
            callback.onError(new IllegalArgumentException("Invalid card"));
        }
    }

    /** Starts the confirmation step, whose result comes back to the activity's onActivityResult. */
    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams params) {
        Intent intent = new Intent(activity, PaymentConfirmActivity.class);
        intent.putExtra("client_secret", params.getClientSecret());
        activity.startActivityForResult(intent, PAYMENT_REQUEST_CODE);
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) {
            return false;
        }
        if (paid) {
            callback.onSuccess(new PaymentIntentResult());
        } else {
            callback.onError(new IllegalStateException("The payment was not completed."));
        }
        return true;
    }
}
