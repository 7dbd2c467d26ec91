/* Stand-in for the Stripe Android SDK's payment confirmation request: see com.stripe.android.Stripe. */
package com.stripe.android.model;

public class ConfirmPaymentIntentParams {

    /**
     * Kept but never read here, since Stripe.confirmPayment passes on the client secret alone,
     * whereas the SDK sends the payment method with the confirmation.
     */
    private final PaymentMethodCreateParams paymentMethod;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(PaymentMethodCreateParams paymentMethod, String clientSecret) {
        this.paymentMethod = paymentMethod;
        this.clientSecret = clientSecret;
    }

    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(PaymentMethodCreateParams paymentMethod, String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethod, clientSecret);
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
