package org.zalnono.avsv4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.stripe.android.Stripe;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.zalnono.avsv4.activity.MainActivity;
import org.zalnono.avsv4.activity.payment.PayPal_Pay_Activity;
import org.zalnono.avsv4.activity.payment.Stripe_Pay_Activity;
import org.zalnono.avsv4.util.SharePrefUtil;

public class PaymentTest extends AppTestCase {

    private static final String NEXT_YEAR = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 1);

    @Before
    public void verifiedUnpaidDevice() {
        SharePrefUtil.saveString(app, "EmailAddress", EMAIL);
        device("no_access");
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Stripe.class, "paid", false);
        Constant.FREQUENCY = "Subscription";
        Constant.PAYTYPE = "Stripe";
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void pay(Stripe_Pay_Activity screen, String card, String month, String year, String cvc) throws Exception {
        ((EditText) screen.findViewById(R.id.edt_card)).setText(card);
        ((EditText) screen.findViewById(R.id.edt_expiredate_month)).setText(month);
        ((EditText) screen.findViewById(R.id.edt_expiredate_year)).setText(year);
        ((EditText) screen.findViewById(R.id.edt_cvc)).setText(cvc);
        click(screen.findViewById(R.id.btn_pay));
    }

    /** Pays with a good card and hands the confirmation step's result back to the screen. */
    private void payAndConfirm(Stripe_Pay_Activity screen) throws Exception {
        // 4242424242424242 passes the Luhn check. From the right, every second digit 4 doubles to
        // 8, so eight pairs of 2 + 8 sum to 80, a multiple of 10.
        pay(screen, "4242424242424242", "12", NEXT_YEAR, "123");
        Intent confirmation = nextStarted();
        shadowOf(screen).receiveResult(confirmation, Activity.RESULT_OK, confirmation);
    }

    @Test
    public void aSubscriptionGivesAccessOnceTheCardIsPaid() throws Exception {
        Stripe_Pay_Activity screen = open(startApp());
        assertEquals("App Access subscription", text(screen, R.id.txt_option));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txt_recurring).getVisibility());
        assertEquals("\u00a34.99", text(screen, R.id.txt_total_cost));
        assertEquals(EMAIL, text(screen, R.id.edt_email));

        payAndConfirm(screen);
        assertEquals("Payment error.", alert());
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(screen.isFinishing());

        ReflectionHelpers.setStaticField(Stripe.class, "paid", true);
        payAndConfirm(screen);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The backend sets access_subscription only for a payment call with payment_success true
        // and the subid it handed out, so this state shows that the screen completed both steps.
        assertEquals("access_subscription", backend.devices.get(DEVICE).get("state"));
    }

    @Test
    public void aOneTimePaymentGivesAccessOnceTheCardIsPaid() throws Exception {
        Constant.FREQUENCY = "OneTime";
        Stripe_Pay_Activity screen = open(startApp());
        assertEquals("App Access", text(screen, R.id.txt_option));
        assertEquals(View.GONE, screen.findViewById(R.id.txt_recurring).getVisibility());

        ReflectionHelpers.setStaticField(Stripe.class, "paid", true);
        payAndConfirm(screen);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("access", backend.devices.get(DEVICE).get("state"));
    }

    @Test
    public void eachWrongCardDetailHasItsMessage() throws Exception {
        Stripe_Pay_Activity screen = open(startApp());
        // Each attempt fixes the previous fault and breaks one other detail, so every alert can be
        // tied to a single field.
        pay(screen, "", "12", NEXT_YEAR, "123");
        assertEquals("There are empty fields. Please enter correctly.", alert());
        // With a last digit of 1 instead of 2, the Luhn sum drops from 80 to 79, so the number
        // fails.
        pay(screen, "4242424242424241", "12", NEXT_YEAR, "123");
        assertEquals("The card number that you entered is invalid", alert());
        pay(screen, "4242424242424242", "1", "20", "123");
        assertEquals("The expiration date that you entered is invalid", alert());
        pay(screen, "4242424242424242", "12", NEXT_YEAR, "12");
        assertEquals("The CVC code that you entered is invalid", alert());
        ((EditText) screen.findViewById(R.id.edt_email)).setText("user@");
        pay(screen, "4242424242424242", "12", NEXT_YEAR, "123");
        assertEquals("The Email address that you entered is invalid", alert());
        ((EditText) screen.findViewById(R.id.edt_expiredate_month)).setText("13");
        assertEquals("Enter a valid month", alert());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void payPalChecksEachPeriodUntilTheInvoiceIsPaid() throws Exception {
        Constant.PAYTYPE = "PayPal";
        PayPal_Pay_Activity screen = open(startApp());
        assertTrue(text(screen, R.id.txt_message).contains(EMAIL));

        // This moves the main looper's clock one minute ahead so that the screen's periodic check
        // runs. The device is still no_access, so nothing may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(shadowOf(app).peekNextStartedActivity());

        backend.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("Check DeviceID getting network error.", alert());

        startBackend();
        device("access");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
