/* Stand-in for the Stripe Android SDK's payment method of a card: see com.stripe.android.Stripe. */
package com.stripe.android.model;

public class PaymentMethodCreateParams {

    private final Card card;

    private PaymentMethodCreateParams(Card card) {
        this.card = card;
    }

    public static PaymentMethodCreateParams create(Card card) {
        return new PaymentMethodCreateParams(card);
    }
}
