/* Stand-in for the Stripe Android SDK's result of a confirmed payment: see Stripe. */
package com.stripe.android;

public class PaymentIntentResult {
}
