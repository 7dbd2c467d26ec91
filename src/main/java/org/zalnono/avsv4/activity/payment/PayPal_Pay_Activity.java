/*
 * Shows a message asking the user to pay the PayPal invoice sent to their email address, then asks
 * the server once a minute whether this device now has access. A single Runnable is posted on a
 * Handler, and each run sends the device check and posts itself again. onDestroy removes the
 * pending run and nulls the handler, so nothing more is posted. When the server reports success
 * with an access state of "access" or "access_subscription", the activity opens MainActivity and
 * finishes.
 */
package org.zalnono.avsv4.activity.payment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.zalnono.avsv4.API;
import org.zalnono.avsv4.AVSV4App;
import org.zalnono.avsv4.Constant;
import org.zalnono.avsv4.R;
import org.zalnono.avsv4.activity.MainActivity;
import org.zalnono.avsv4.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPal_Pay_Activity extends AppCompatActivity {

    TextView txt_message;

    /**
     * Posts run_app_access after a delay; it is nulled in onDestroy, and both start and stop
     * helpers check for that before using it.
     */
    Handler hander_app_access_check ;

    long checkTime = 1*60000; // 1 minute

    Runnable run_app_access ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay_pal_pay);

        txt_message = findViewById(R.id.txt_message);

        final String message = "Please pay the PayPal invoice sent to\n"+ AVSV4App.getEmailAddrss() +
                "\nOnce paid you will be able to access this sevice.";

        txt_message.setText(message);

        hander_app_access_check = new Handler();

        run_app_access = new Runnable() {
            @Override
            public void run() {
                // checkAccess only starts an asynchronous request, so the next check is scheduled
                // at once rather than after the response arrives.
                checkAccess();
                // checked again each period until access opens the home screen
                startCheckAccessStatusHandler();
            }
        };
        // The first check runs one checkTime after creation, not immediately.
        startCheckAccessStatusHandler();
    }

    @Override
    protected void onDestroy() {
        stopCheckAccessStatusHandler();
        // With the handler null, a late call to startCheckAccessStatusHandler posts nothing.
        hander_app_access_check = null ;
        super.onDestroy();
    }

    private void startCheckAccessStatusHandler(){

        // Removing any pending run first keeps at most one check queued, so repeated calls do not
        // stack up polls.
        stopCheckAccessStatusHandler();

        if (hander_app_access_check!=null)
            hander_app_access_check.postDelayed(run_app_access, checkTime);
    }

    private void stopCheckAccessStatusHandler(){

        if (hander_app_access_check!=null)
            hander_app_access_check.removeCallbacks(run_app_access);

    }

    private void checkAccess() {

        // Sends the API token, device id and MAC address as form fields; the answer arrives in the
        // listener below.
        AndroidNetworking.post(API.CHECK_DEVICE_ID)
                .addHeaders("Accept", "application/json")
                .addBodyParameter("api_token", Constant.API_TOKEN)
                .addBodyParameter("deviceid", AVSV4App.getDeviceID())
                .addBodyParameter("macaddress", AVSV4App.getMacAddress())
                .setContentType("application/x-www-form-urlencoded")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response !=null) {
                        final String result = response.getString("result");

                        // A null response, any other result, or any other access_state leaves the
                        // screen open, and polling goes on.
                        if (result.equalsIgnoreCase("success")){
                            final String access_state = response.getString("access_state");
                            if (access_state.equalsIgnoreCase("access") || access_state.equalsIgnoreCase("access_subscription")){

                                final Intent newIntent = new Intent(PayPal_Pay_Activity.this, MainActivity.class);
                                startActivity(newIntent);
                                finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A missing "result" or "access_state" key is only logged; the next poll tries
                    // again.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                // A network failure shows an error but does not stop the polling.
                Utils.handleError(PayPal_Pay_Activity.this, "Check DeviceID getting network error.");
            }
        });
    }

}
