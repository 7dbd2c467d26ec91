/* Stand-in for the Stripe Android SDK's callback of a request: see Stripe. */
package com.stripe.android;

public interface ApiResultCallback<T> {

    void onSuccess(T result);

    void onError(Exception e);
}
