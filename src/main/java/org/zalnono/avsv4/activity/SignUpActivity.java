/*
 * Collects an email address, requires it to be non-empty after trimming and to pass
 * Utils.isValidEmailAddress, then posts it with the API token, device id and MAC address to the
 * registration endpoint. On a "success" result the address is saved under the "EmailAddress"
 * preference key, which PinVerifyActivity reads to display it, and also set on AVSV4App. Then
 * PinVerifyActivity opens and this screen finishes. startProgress and stopProgress bracket the
 * request: the spinner appears before posting and is dismissed in both callbacks.
 */
package org.zalnono.avsv4.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.util.SharePrefUtil;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText edt_email;
    private Button btn_sign;

    KProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_sign_up);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // get the controls
        edt_email = findViewById(R.id.edt_email);
        btn_sign = findViewById(R.id.btn_sign);
        btn_sign.setOnClickListener(this);
    }

    /**
     * The label and the non-cancellable setting are reapplied on every call, so each request shows
     * the same spinner that only a callback can close.
     */
    private void startProgress() {
        progressHUD.setLabel("Loading...");
        progressHUD.setCancellable(false);
        progressHUD.show();
    }

    private void stopProgress() {
        progressHUD.dismiss();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sign) {
            // check email
            final String email = edt_email.getText().toString().trim();
            if (!email.isEmpty()) {
                // check valid email address
                if (!Utils.isValidEmailAddress(email)) {
                    Utils.showAlert(SignUpActivity.this, getString(R.string.str_invalid_email), getString(R.string.str_enter_correct_email));
                } else {
                    // sign
                    signWithEmail(email);
                }
            } else {
                Utils.showAlert(SignUpActivity.this, getString(R.string.str_warning), getString(R.string.str_enter_email));
            }
        }
    }

    @Override
    public void onBackPressed() {
        Utils.showExitAlert(this);
    }

    /**
     * Only one request is made per click; nothing here stops a second click from posting again,
     * apart from the non-cancellable spinner covering the screen.
     */
    private void signWithEmail(final String email) {

        startProgress();

        // sending request to register email address on server
        AndroidNetworking.post(API.REGISTER_EMAIL)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .addBodyParameter("email", email)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        stopProgress();

                        if (response != null) {
                            try {
                                // This comparison is case-sensitive, so a result such as "Success"
                                // falls to the error branch, which then reads the "error" key.
                                if (response.getString("result").equals("success")) {
                                    // save email
                                    SharePrefUtil.saveString(SignUpActivity.this, "EmailAddress", email);
                                    AVSV4App.setEmailAddrss(email);
                                    // go to PIN verification page
                                    Intent i = new Intent(SignUpActivity.this, PinVerifyActivity.class);
                                    startActivity(i);
                                    finish();
                                } else {
                                    // display error alert box
                                    String error = response.getString("error");
                                    Utils.handleError(SignUpActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing "result" or "error" key lands here and gets a fixed
                                // retry message instead of the server's text.
                                Utils.handleError(SignUpActivity.this, "Sign up parsing error. Please try again.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // The spinner is dismissed before the alert so the error message is not
                        // left behind a spinner that cannot be cancelled.
                        stopProgress();

                        Utils.handleError(SignUpActivity.this, "Sign up Network Error. Please try again.");
                    }
                });
    }
}
