/*
 * Drives the account flow through the real activities against the test backend. It covers the
 * screen chosen at launch for each access_state, the error alerts at launch and at sign-up,
 * registering an email, PIN entry and checking, re-entering the email, and the exit prompt. Each
 * test sets this device's entry in backend.devices, opens screens with AppTestCase's helpers, and
 * checks which activity the app started next or which alert it showed. Constant.PAYTYPE is static
 * and shared with later tests, so the test that changes it restores it in finally.
 */
package org.zalnono.avsv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.zalnono.avsv4.activity.MainActivity;
import org.zalnono.avsv4.activity.PinVerifyActivity;
import org.zalnono.avsv4.activity.SignUpActivity;
import org.zalnono.avsv4.activity.SplashActivity;
import org.zalnono.avsv4.activity.payment.PayPal_Pay_Activity;
import org.zalnono.avsv4.activity.payment.Stripe_Pay_Activity;
import org.zalnono.avsv4.util.SharePrefUtil;

public class AccountTest extends AppTestCase {

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Compares class names because Robolectric only records started intents instead of
        // launching them.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void startOpensTheScreenOfEachAccessState() throws Exception {
        // No device entry exists yet, so the backend treats the device as not registered. The web
        // link from that reply is built from the host setting.
        assertOpens(SignUpActivity.class, startApp());
        assertEquals(System.getProperty("avsv4.host") + "files/web.html", AVSV4App.getWebLink());

        // device replaces the entry, so each later launch is checked against a new state.
        device("not_verified");
        assertOpens(PinVerifyActivity.class, startApp());
        device("access");
        assertOpens(MainActivity.class, startApp());
        device("access_subscription");
        assertOpens(MainActivity.class, startApp());
        device("no_access");
        Intent payment = startApp();
        assertOpens(Stripe_Pay_Activity.class, payment);
        // Stripe is the payment type here, so its screen gets the frequency extra.
        assertEquals("Subscription", payment.getStringExtra("frequency"));
        Constant.PAYTYPE = "PayPal";
        try {
            assertOpens(PayPal_Pay_Activity.class, startApp());
        } finally {
            Constant.PAYTYPE = "Stripe";
        }
    }

    @Test
    public void startShowsTheErrors() throws Exception {
        // An empty ANDROID_ID is still sent, and the server's "error" text appears in the alert.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        open(new Intent(app, SplashActivity.class));
        assertEquals("The device id is missing.", alert());
        // With the backend stopped, the request fails and onError supplies the message.
        backend.stop();
        open(new Intent(app, SplashActivity.class));
        assertEquals("Check DeviceID getting network error.", alert());
    }

    private SignUpActivity signUpScreen() throws Exception {
        return open(startApp());
    }

    private PinVerifyActivity signUp(SignUpActivity screen, String email) throws Exception {
        ((EditText) screen.findViewById(R.id.edt_email)).setText(email);
        click(screen.findViewById(R.id.btn_sign));
        Intent next = nextStarted();
        assertOpens(PinVerifyActivity.class, next);
        return open(next);
    }

    @Test
    public void signUpRegistersTheEmailAndAsksForThePin() throws Exception {
        SignUpActivity screen = signUpScreen();
        click(screen.findViewById(R.id.btn_sign));
        // An empty email and one without a dot in its domain get different messages.
        assertEquals(app.getString(R.string.str_enter_email), alert());
        ((EditText) screen.findViewById(R.id.edt_email)).setText("user@example");
        click(screen.findViewById(R.id.btn_sign));
        assertEquals(app.getString(R.string.str_enter_correct_email), alert());

        // The surrounding spaces check that the address is trimmed before it reaches the server,
        // the preferences and the PIN screen.
        PinVerifyActivity pinScreen = signUp(screen, " " + EMAIL + " ");
        assertEquals(EMAIL, backend.devices.get(DEVICE).get("email"));
        assertEquals(EMAIL, SharePrefUtil.getString(app, "EmailAddress", ""));
        assertEquals(EMAIL, ((TextView) pinScreen.findViewById(R.id.txt_email)).getText().toString());
    }

    @Test
    public void signUpShowsTheErrorOfTheServer() throws Exception {
        // opened without the start, the screen has no device id to send
        SignUpActivity screen = open(new Intent(app, SignUpActivity.class));
        ((EditText) screen.findViewById(R.id.edt_email)).setText(EMAIL);
        // The server's own error text is shown, not a local message.
        click(screen.findViewById(R.id.btn_sign));
        assertEquals("The device id is missing.", alert());
    }

    private static void type(PinVerifyActivity screen, String pin) {
        // The PIN screen has one single-digit field per digit, four in all.
        int[] fields = {R.id.edt_snapp_code1, R.id.edt_snapp_code2, R.id.edt_snapp_code3, R.id.edt_snapp_code4};
        // Focus is set before each digit because the screen moves focus forward as each one is
        // entered, as checked below.
        for (int i = 0; i < 4; i++) {
            // Robolectric's getCurrentFocus() answers only what the test sets
            shadowOf(screen).setCurrentFocus(screen.getWindow().getDecorView().findFocus());
            ((EditText) screen.findViewById(fields[i])).setText(pin.substring(i, i + 1));
        }
    }

    @Test
    public void thePinThatTheServerIssuedVerifiesTheDevice() throws Exception {
        PinVerifyActivity screen = signUp(signUpScreen(), EMAIL);
        click(screen.findViewById(R.id.btn_next));
        // Empty fields are rejected locally before anything is sent.
        assertEquals(app.getString(R.string.str_incorrect_snappcode_message), alert());

        EditText first = screen.findViewById(R.id.edt_snapp_code1);
        first.requestFocus();
        first.setText("1");
        assertTrue(screen.findViewById(R.id.edt_snapp_code2).isFocused());
        String pin = backend.devices.get(DEVICE).get("pin");
        // Adding 1 modulo 10000, zero-padded, always gives a different PIN: 1234 becomes "1235"
        // and 9999 becomes "0000".
        type(screen, String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        // After the fourth digit, focus lands on the next button.
        assertTrue(screen.findViewById(R.id.btn_next).isFocused());
        click(screen.findViewById(R.id.btn_next));
        assertEquals("The code is not correct. Please check your email.", alert());

        type(screen, pin);
        click(screen.findViewById(R.id.btn_next));
        // A correct PIN reopens the splash, which now finds the device verified but unpaid and
        // opens the Stripe screen.
        Intent splash = nextStarted();
        assertOpens(SplashActivity.class, splash);
        open(splash);
        assertOpens(Stripe_Pay_Activity.class, nextStarted());
    }

    @Test
    public void reEnteringTheEmailRemovesTheDevice() throws Exception {
        PinVerifyActivity screen = signUp(signUpScreen(), EMAIL);
        click(screen.findViewById(R.id.btn_reenter));
        assertOpens(SignUpActivity.class, nextStarted());
        // Re-entering the email deletes the device's entry on the server.
        assertNull(backend.devices.get(DEVICE));
    }

    @Test
    public void backAsksToExit() throws Exception {
        SignUpActivity screen = signUpScreen();
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // "No" keeps the screen open; "Yes" below finishes it.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(screen.isFinishing());
    }
}

