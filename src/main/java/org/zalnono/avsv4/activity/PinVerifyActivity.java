/*
 * Shows the email address saved under "EmailAddress" in shared preferences and collects a pin
 * typed into four separate boxes, moving focus forward as each box gets text. Next checks that all
 * four boxes are non-blank, joins their text into one pin string and posts it with the API token,
 * device id and MAC address to the pin-verification endpoint; success opens SplashActivity. The
 * re-enter button instead posts a device-removal request and, on success, returns to
 * SignUpActivity. One progress HUD is shared by both requests: onClick shows it and each request
 * callback dismisses it before handling the result.
 */
package org.zalnono.avsv4.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.util.SharePrefUtil;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class PinVerifyActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView txt_title, txt_email;
    private EditText edt_snappcode1, edt_snappcode2, edt_snappcode3, edt_snappcode4;
    private Button btn_next, btn_reenter_email;

    /**
     * Created once in onCreate and reused for every request; both the response and the error
     * callbacks of each request dismiss it, so no request path leaves it spinning.
     */
    KProgressHUD progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fullscreen flag is set before setContentView so the layout is first drawn without
        // the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_pin_verify);
        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);

        // get the controls
        txt_title = findViewById(R.id.txt_title);
        txt_email = findViewById(R.id.txt_email);

        edt_snappcode1 = findViewById(R.id.edt_snapp_code1);
        edt_snappcode2 = findViewById(R.id.edt_snapp_code2);
        edt_snappcode3 = findViewById(R.id.edt_snapp_code3);
        edt_snappcode4 = findViewById(R.id.edt_snapp_code4);

        btn_next = findViewById(R.id.btn_next);
        btn_reenter_email = findViewById(R.id.btn_reenter);

        btn_next.setOnClickListener(this);
        btn_reenter_email.setOnClickListener(this);

        // get the email address from preference
        String email = SharePrefUtil.getString(PinVerifyActivity.this, "EmailAddress", "");
        txt_email.setText(email);

        // The list order fixes each box's index, which the watchers below rely on: indexes 0 to 2
        // pass focus to the next box, and index 3 is treated as the last box.
        final List<EditText> array_codes = new ArrayList<EditText>(Arrays.asList(edt_snappcode1, edt_snappcode2, edt_snappcode3, edt_snappcode4));

        // add text change listener
        for (int i = 0; i < array_codes.size(); i++) {
            // The loop counter is copied into a final local so each anonymous watcher keeps its
            // own box index.
            final int j = i;
            array_codes.get(i).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Focus only moves forward when the box holds text after the change, so
                    // deleting a character never moves focus back. For example, typing 7 into the
                    // box at index 1 moves focus to the box at index 2.
                    if (charSequence.length() > 0) {
                        if (j != 3) {
                            // get next control
                            array_codes.get(j + 1).requestFocus();
                        } else {
                            // hide keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            // The window token comes from the currently focused view, which is the
                            // fourth box at this point because its own text change triggered this
                            // call.
                            imm.hideSoftInputFromWindow(PinVerifyActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            // focus on next button
                            btn_next.requestFocus();
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Pressing back shows the shared exit alert instead of returning to the previous screen.
        Utils.showExitAlert(this);
    }

    /**
     * Returns true only when each of the four boxes holds non-whitespace text. The number of
     * characters per box is not checked here.
     */
    private boolean checkValidCodes() {
        if (edt_snappcode1.getText().toString().trim().isEmpty() || edt_snappcode2.getText().toString().trim().isEmpty() || edt_snappcode3.getText().toString().trim().isEmpty() || edt_snappcode4.getText().toString().trim().isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Next joins the box texts in order without trimming, so boxes holding 1, 2, 3 and 4 give
        // the pin "1234". Whitespace is ignored only by the validity check, not by the joined
        // string.
        if (v.getId() == R.id.btn_next) {
            // check valid codes
            if (checkValidCodes()) {
                // get the code

                String snappcode = new StringBuilder().append(edt_snappcode1.getText().toString()).append(edt_snappcode2.getText().toString()).append(edt_snappcode3.getText().toString()).append(edt_snappcode4.getText().toString()).toString();

                // The spinner is made non-cancellable before it is shown, so it stays up until a
                // callback of confirmPinCode dismisses it.
                progressHUD.setCancellable(false);
                progressHUD.show();

                // verify the code
                confirmPinCode(snappcode);
            } else {
                // A failed check sends nothing to the server. It only dismisses the spinner and
                // shows the input-error alert.
                progressHUD.dismiss();
                Utils.showAlert(PinVerifyActivity.this, getString(R.string.str_input_error), getString(R.string.str_incorrect_snappcode_message));
            }
        } else if (v.getId() == R.id.btn_reenter) {
            // The spinner is shown before the removal request starts, and both of removeDevice's
            // callbacks dismiss it.
            progressHUD.show();
            removeDevice();
        }
    }

    /**
     * Posts the API token, device id and MAC address as form fields to the device-removal
     * endpoint. A "result" of "success", compared case-insensitively, opens SignUpActivity. Any
     * other result passes the server's "error" text to Utils.handleError.
     */
    private void removeDevice() {
        AndroidNetworking.post(API.REMOVE_DEVICE)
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
                        progressHUD.dismiss();
                        // A null response only dismisses the spinner and leaves the user on this
                        // screen with no message.
                        if (response != null) {
                            try {
                                if (response.getString("result").equalsIgnoreCase("success")) {
                                    // go to sign up activity
                                    Intent i = new Intent(PinVerifyActivity.this, SignUpActivity.class);
                                    startActivity(i);
                                    // Finishing removes this screen from the back stack, so back
                                    // on the sign-up screen cannot return to pin entry.
                                    finish();
                                } else {
                                    // display error
                                    String error = response.getString("error");
                                    Utils.handleError(PinVerifyActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // A missing "result" or "error" key throws JSONException, which is
                                // reported here with a fixed message instead of the server's text.
                                Utils.handleError(PinVerifyActivity.this, "Remove deviceID getting parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressHUD.dismiss();
                        Utils.handleError(PinVerifyActivity.this, "Remove deviceID getting network error.");
                    }
                });
    }

    /**
     * Sends the same form fields as removeDevice plus the joined pin to the verification endpoint.
     * Results are handled in the same order: dismiss, null check, case-insensitive "success", then
     * the server's "error" text.
     */
    private void confirmPinCode(final String pin) {

        // send the request
        AndroidNetworking.post(API.VERIFY_PIN)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .addBodyParameter("pin", pin)
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {

                        progressHUD.dismiss();

                        if (response != null) {
                            try {
                                if (response.getString("result").equalsIgnoreCase("success")) {
                                    // start splash activity
                                    Intent i = new Intent(PinVerifyActivity.this, SplashActivity.class);
                                    startActivity(i);
                                    // Finishing here leaves SplashActivity as the screen that back
                                    // returns from, not pin entry.
                                    finish();
                                } else {
                                    // display alert with error
                                    String error = response.getString("error");
                                    Utils.handleError(PinVerifyActivity.this, error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utils.handleError(PinVerifyActivity.this, "Verify pincode getting parsing error.");
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        progressHUD.dismiss();
                        // Only this error path prints the stack trace before showing the fixed
                        // network message.
                        anError.printStackTrace();
                        Utils.handleError(PinVerifyActivity.this, "Verify pincode has getting network error.");
                    }
                });
    }
}
