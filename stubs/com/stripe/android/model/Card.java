/*
 * Stand-in for the Stripe Android SDK's card: see com.stripe.android.Stripe. The checks are real:
 * a number of 13 to 19 digits that passes the Luhn check, an expiry month of 1 to 12 that is not
 * before the current month (a two-digit year means 20YY), and a CVC of 3 or 4 digits.
 */
package com.stripe.android.model;

import java.util.Calendar;

public class Card {

    final String number;
    final int expMonth;
    final int expYear;
    final String cvc;

    private Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear < 100 ? 2000 + expYear : expYear;
        this.cvc = cvc;
    }

    public static Card create(String number, Integer expMonth, Integer expYear, String cvc) {
        return new Card(number, expMonth, expYear, cvc);
    }

    public boolean validateCard() {
        return validateNumber() && validateExpiryDate() && validateCVC();
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{13,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        return expMonth >= 1 && expMonth <= 12
                && (expYear > year || (expYear == year && expMonth >= now.get(Calendar.MONTH) + 1));
    }

    public boolean validateCVC() {
        return cvc != null && cvc.matches("\\d{3,4}");
    }

    /** The card details that a payment method is made of: this card. */
    public Card toPaymentMethodParamsCard() {
        return this;
    }
}
