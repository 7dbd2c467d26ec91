/* Stand-in for the Stripe Android SDK's card token: see com.stripe.android.Stripe. */
package com.stripe.android.model;

public class Token {

    private final String id;

    public Token(Card card) {
        // made here from the card: its last four digits and a hash of all its details
        id = "tok_" + card.number.substring(card.number.length() - 4) + "_"
                + Integer.toHexString((card.number + card.expMonth + card.expYear + card.cvc).hashCode());
    }

    public String getId() {
        return id;
    }
}
