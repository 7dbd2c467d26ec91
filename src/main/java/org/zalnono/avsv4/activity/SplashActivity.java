/*
 * Runs at launch: it records the device's ANDROID_ID, its Wi-Fi MAC address and the saved email in
 * AVSV4App, then posts the id and MAC to API.CHECK_DEVICE_ID. A "success" reply first stores the
 * background image, web link and Stripe publishable key in AVSV4App, then openScreen maps
 * access_state to the next activity and finishes this one. Any other result, a missing JSON field
 * or a network failure shows an error alert and leaves the splash open. The AVSV4App values must
 * be set before the request is built, because the request body reads them back from there.
 */
package org.zalnono.avsv4.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.activity.payment.PayPal_Pay_Activity;
import org.zalnono.avsv4.activity.payment.Stripe_Pay_Activity;
import org.zalnono.avsv4.util.SharePrefUtil;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher entry. Identifies the device, asks the server what it may do and opens that screen:
 * sign-up, PIN verification, the payment screen of Constant.PAYTYPE, or the home screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Must come before checkDeviceID, which sends the value read back from AVSV4App. An empty
        // id is still sent, and the tests expect the server to reject it with "The device id is
        // missing."
        AVSV4App.setDeviceID(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        AVSV4App.setMacAddress(wifiManager.getConnectionInfo().getMacAddress());
        // Falls back to "" until sign-up has saved an address under the same "EmailAddress" key.
        AVSV4App.setEmailAddrss(SharePrefUtil.getString(this, "EmailAddress", ""));

        // The request is asynchronous, so onCreate returns and the splash layout stays up until
        // the reply or error arrives.
        checkDeviceID();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving this screen directly.
        Utils.showExitAlert(this);
    }

    private void checkDeviceID() {
        AndroidNetworking.post(API.CHECK_DEVICE_ID)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // The comparison ignores case, so "Success" also counts.
                                if (response.getString("result").equalsIgnoreCase("success")) {
                                    // getString throws if a key is absent, so a success reply that
                                    // lacks any of these four fields ends in the catch and opens
                                    // no screen. Values stored before the missing key stay in
                                    // AVSV4App.
                                    AVSV4App.setBackgroundImage(response.getString("background_image"));
                                    AVSV4App.setWebLink(response.getString("web_link"));
                                    AVSV4App.setStripe_Publish_Key(response.getString("stripe_publish_key"));
                                    // Read last, so the next screen already sees the values stored
                                    // above.
                                    openScreen(response.getString("access_state"));
                                } else {
                                    // A failure reply carries its text in "error"; if that key is
                                    // missing, the parse-error alert shows instead.
                                    Utils.handleError(SplashActivity.this, response.getString("error"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(SplashActivity.this, "Check DeviceID getting parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        // Covers an unreachable server; the tests stop the backend and expect this
                        // exact text.
                        Utils.handleError(SplashActivity.this, "Check DeviceID getting network error.");
                    }
                });
    }

    /**
     * The branches are tried in order. For example, "not_verified" opens PinVerifyActivity and
     * "access_subscription" opens MainActivity. Any value not matched above, such as "no_access"
     * or an unknown string, reaches the payment branches.
     */
    private void openScreen(String access_state) {
        Intent intent;
        if (access_state.equalsIgnoreCase("not_registered")) {
            intent = new Intent(this, SignUpActivity.class);
        } else if (access_state.equalsIgnoreCase("not_verified")) {
            intent = new Intent(this, PinVerifyActivity.class);
        } else if (access_state.equalsIgnoreCase("access") || access_state.equalsIgnoreCase("access_subscription")) {
            intent = new Intent(this, MainActivity.class);
        } else if (Constant.PAYTYPE.equals("PayPal")) {
            // no_access: verified but not paid
            intent = new Intent(this, PayPal_Pay_Activity.class);
        } else {
            // Only the Stripe screen receives the frequency extra; the tests expect
            // "Subscription".
            intent = new Intent(this, Stripe_Pay_Activity.class);
            intent.putExtra("frequency", Constant.FREQUENCY);
        }
        startActivity(intent);
        // Finishing keeps the splash out of the back stack, so back from the next screen does not
        // return here.
        finish();
    }
}
