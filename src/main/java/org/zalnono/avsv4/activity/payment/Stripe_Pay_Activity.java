/*
 * Takes card and email details and pays for app access either once or as a subscription, chosen by
 * the "frequency" intent extra ("OneTime" or "Subscription"). On a tap the card is built and
 * checked locally; a subscription first gets a Stripe card token, then both paths call the server
 * with payment_success "false". The server either grants access at once, which opens MainActivity,
 * or returns a client secret that confirmPayment uses to have Stripe confirm the payment with the
 * stored card. Stripe reports that outcome through onActivityResult, and the same server call is
 * then repeated with payment_success "true". A shared progress HUD is shown before each step and
 * dismissed when a step returns or fails.
 */
package org.zalnono.avsv4.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.Token;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.activity.MainActivity;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class Stripe_Pay_Activity extends AppCompatActivity implements View.OnClickListener {

    TextView txt_appaccess_option;
    TextView txt_total_cost;
    TextView txt_recurring;

    EditText edt_email;
    EditText edt_card;
    EditText edt_expire_month;
    EditText edt_expire_year;
    EditText edt_cvc;

    Button btn_pay;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Built with the publishable key from AVSV4App; it creates card tokens, confirms payment
     * intents and reports their results.
     */
    Stripe stripe;

    /**
     * Set in onClick from the entered fields; confirmPayment reuses it later, so it must be set
     * before a client secret arrives.
     */
    Card card;

    String payType = ""; // frequency

    double amount = 0;

    /**
     * Subscription id saved from an "incomplete" subscription response and sent back as subid once
     * Stripe confirms the payment.
     */
    String app_access_sub_id = "";

    KProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stripe_pay);

        txt_appaccess_option = findViewById(R.id.txt_option);
        txt_total_cost = findViewById(R.id.txt_total_cost);
        txt_recurring = findViewById(R.id.txt_recurring);

        edt_email = findViewById(R.id.edt_email);
        edt_card = findViewById(R.id.edt_card);
        edt_expire_month = findViewById(R.id.edt_expiredate_month);
        edt_expire_year = findViewById(R.id.edt_expiredate_year);
        edt_cvc = findViewById(R.id.edt_cvc);

        btn_pay = findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);

        stripe = new Stripe(this, AVSV4App.getStripe_Publish_Key());

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // One HUD is reused by startProgress and stopProgress for every step of the payment.
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        edt_email.setText(AVSV4App.getEmailAddrss());

        amount = Constant.APP_ACCESS_PRICE;
        txt_total_cost.setText(Constant.APP_ACCESS_PRICE_LABEL);

        // payType also picks the branch in onClick, which compares ignoring case, and in
        // onActivityResult, which compares exactly.
        payType = getIntent().getStringExtra("frequency");

        // "OneTime" hides the recurring note and "Subscription" shows it; any other value leaves
        // the layout defaults.
        if (payType.equals("OneTime")){
            txt_recurring.setVisibility(View.GONE);
            txt_appaccess_option.setText("App Access");
        }
        else if (payType.equals("Subscription")){
            txt_recurring.setVisibility(View.VISIBLE);
            txt_appaccess_option.setText("App Access subscription");
        }

        edt_expire_month.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String month_str = s.toString();

                // the field may be cleared while editing
                if (month_str.isEmpty()) {
                    return;
                }

                final int month = Integer.parseInt(month_str);

                // For example "13" shows the message and "12" does not. This only warns; paying is
                // still possible, and onClick relies on card validation for the expiry date.
                if (month> 12 || month<0) {
                    Utils.handleError(Stripe_Pay_Activity.this, "Enter a valid month");
                }
            }
        });
    }

    private void startProgress() {
        // Skipped while the activity is finishing, so no HUD is shown over a closing window; it is
        // not cancellable, so it stays until stopProgress.
        if (!Stripe_Pay_Activity.this.isFinishing() ) {
            progressHUD.setLabel("Processing payment ...");
            progressHUD.setCancellable(false);
            progressHUD.show();
        }

    }

    private void stopProgress() {
        // Also checks isShowing, so calling it twice or before any show does nothing.
        if (!Stripe_Pay_Activity.this.isFinishing() ) {
            if (progressHUD != null && progressHUD.isShowing())
                progressHUD.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btn_pay){

            // The HUD is shown before validation, so each early exit below has to dismiss it.
            startProgress();

            final String cardNumber = edt_card.getText().toString();
            final String cvc = edt_cvc.getText().toString();
            final String month = edt_expire_month.getText().toString();
            final String year = edt_expire_year.getText().toString();

            if (cardNumber.isEmpty() || cvc.isEmpty() || month.isEmpty() || year.isEmpty()){
                stopProgress();
                Utils.handleError(Stripe_Pay_Activity.this, "There are empty fields. Please enter correctly.");
                return;
            }

            // Both fields were just checked to be non-empty, so only their content can make
            // parsing fail.
            final int month_int = Integer.parseInt(edt_expire_month.getText().toString());
            final int year_int = Integer.parseInt(edt_expire_year.getText().toString());

            card = Card.create(cardNumber, month_int, year_int, cvc);

            boolean validateCard = card.validateCard();

            boolean emailValid = Utils.isValidEmailAddress(edt_email.getText().toString());

            // A subscription needs a card token for the server, while a one-time payment goes
            // straight to the server and only needs the card later in confirmPayment.
            if (validateCard && emailValid){

                if (payType.equalsIgnoreCase("Subscription")) {
                    stripe.createCardToken(card, new ApiResultCallback<Token>() {
                        @Override
                        public void onSuccess(@NonNull Token token) {

                            final String tokenid = token.getId();
                            // No subscription id yet and "false" mark the first subscription call.
                            payApp_Subscription(tokenid, "", "false");
                        }

                        @Override
                        public void onError(@NonNull Exception e) {
                            Utils.handleError(Stripe_Pay_Activity.this, "There are some error in creating stripe card token.");
                            stopProgress();
                        }
                    });
                } else if(payType.equalsIgnoreCase("OneTime")){
                    // The server is expected to answer this call with a payment intent client
                    // secret.
                    payApp_OneTime("false");
                }
            }
            else {

                // Checks run in order number, expiry, CVC, email, and only the first failure is
                // reported; a bad number plus a bad email shows just the number message.
                if (!card.validateNumber()){
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this, "The card number that you entered is invalid");
                } else if (!card.validateExpiryDate()){
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this, "The expiration date that you entered is invalid");
                } else if (!card.validateCVC()){
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this, "The CVC code that you entered is invalid");
                } else if (!emailValid){
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this, "The Email address that you entered is invalid");
                }
                else {
                    // Reached when validateCard failed though each part check passed.
                    stopProgress();
                    Utils.handleError(Stripe_Pay_Activity.this, "The card details that you entered are invalid");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @androidx.annotation.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Stripe decodes the result of the confirmation started in confirmPayment and calls back
        // with success or error.
        stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
            @Override
            public void onSuccess(@NonNull PaymentIntentResult result) {

                // The HUD is shown again because the server call below dismisses it when its
                // response arrives.
                startProgress();

                if (payType.equals("Subscription")){
                    // Second subscription call: no token, the id saved from the "incomplete"
                    // response, and "true".
                    payApp_Subscription("", app_access_sub_id, "true");
                } else if (payType.equals("OneTime")){
                    payApp_OneTime("true");
                }
            }

            @Override
            public void onError(@NonNull Exception e) {
                stopProgress();
                Utils.handleError(Stripe_Pay_Activity.this, "Payment error.");
            }
        });
    }


    /**
     * Called twice per payment: with "false" a success response carries a client secret to
     * confirm, and with "true" a success response opens MainActivity.
     */
    private void payApp_OneTime(final String isPaymentSuccess){

        AndroidNetworking.post(API.APP_ACCESS_ONE_TIME)
                .addHeaders("Accept", "application/json")
                .setContentType("application/x-www-form-urlencoded")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .addBodyParameter("email", AVSV4App.getEmailAddrss())
                .addBodyParameter("payment_success", isPaymentSuccess)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed on any response; confirmPayment shows it again if confirmation
                // follows.
                stopProgress();
                try {
                    if (response !=null) {
                        final String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            if (isPaymentSuccess.equals("true")) {

                                final Intent newIntent = new Intent(Stripe_Pay_Activity.this, MainActivity.class);
                                startActivity(newIntent);
                                finish();
                            } else if (isPaymentSuccess.equals("false")){
                                final String client_secret = response.getString("payment_intent_client_secret");
                                confirmPayment(client_secret);
                            }
                        } else {
                            // On failure the server's own "error" text is shown to the user.
                            final String error_msg = response.getString("error");
                            Utils.handleError(Stripe_Pay_Activity.this, error_msg);
                        }
                    }
                } catch (JSONException e) {
                    // A missing key is only logged; the HUD is already dismissed, so the user can
                    // tap pay again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                stopProgress();
                Utils.handleError(Stripe_Pay_Activity.this, "Payment - App access payment getting network error");
            }
        });
    }

    /**
     * The stripe_token is sent only on the first call and the subscription_id only on the second;
     * the response "status" decides the next step.
     */
    private void payApp_Subscription(final String stripe_token, final String subscription_id, final String isPaymentSuccess) {

        AndroidNetworking.post(API.APP_ACCESS_SUBSCRIPTION)
                .addHeaders("Accept", "application/json")
                .setContentType("application/x-www-form-urlencoded")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("stripeToken", stripe_token)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .addBodyParameter("email", AVSV4App.getEmailAddrss())
                .addBodyParameter("subid", subscription_id)
                .addBodyParameter("payment_success", isPaymentSuccess)
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                stopProgress();
                try {
                    if (response !=null) {
                        final String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            final String status = response.getString("status");
                            // "active" means access is granted without further confirmation;
                            // statuses other than "active" and "incomplete" leave the screen as
                            // is.
                            if (status.equalsIgnoreCase("active")) {

                                final Intent newIntent = new Intent(Stripe_Pay_Activity.this, MainActivity.class);
                                startActivity(newIntent);
                                finish();
                            }
                            else if (status.equalsIgnoreCase("incomplete")){

                                final String client_secret = response.getString("client_secret");
                                // Kept in the field because onActivityResult needs it after Stripe
                                // finishes the confirmation.
                                app_access_sub_id = response.getString("subid");

                                confirmPayment(client_secret);
                            }
                        } else {
                            final String error_msg = response.getString("error");
                            Utils.handleError(Stripe_Pay_Activity.this, error_msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                stopProgress();
                Utils.handleError(Stripe_Pay_Activity.this, "Payment - App access payment getting network error");
            }
        });
    }

    /**
     * Builds payment method parameters from the stored card, pairs them with the server's client
     * secret and starts Stripe's confirmation; the outcome returns through onActivityResult.
     */
    private void confirmPayment(final String client_secret){

        startProgress();

        final PaymentMethodCreateParams methodCreateParams = PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard());

        final ConfirmPaymentIntentParams confirmParamsWithPaymentMethodId = ConfirmPaymentIntentParams
                .createWithPaymentMethodCreateParams(methodCreateParams, client_secret);
        stripe.confirmPayment(this, confirmParamsWithPaymentMethodId);
    }
}
