/*
 * Tests Payment's static entry points, each against a fresh GameApp. Every test asserts the text
 * app.nextEvent reports for the callback. tearDown shuts down the app's server after every test.
 */
package com.evvodor.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.evvodor.payment.billing.ExternalPayLauncher;
import com.evvodor.stubs.ExternalBillingApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private GameApp app;

    @Before
    public void setUp() throws Exception {
        app = new GameApp();
    }

    @After
    public void tearDown() throws Exception {
        app.server.stop();
    }

    @Test
    public void checkPackageIsFalseOnlyOfflineWithoutTheBillingApp() throws Exception {
        // The server's online flag starts false and no billing app is installed, so the first call
        // reports false. Installing the app under the server's packageName turns the answer to
        // true.
        Payment.checkPackage(app.activity, app);
        assertEquals("result false", app.nextEvent());
        ExternalBillingApp.install(RuntimeEnvironment.getApplication(), app.server.packageName);
        Payment.checkPackage(app.activity, app);
        assertEquals("result true", app.nextEvent());
    }

    @Test
    public void launchIapOnlinePurchasesThroughGooglePlay() throws Exception {
        app.server.online = true;
        Payment.launchIAP(app.activity, GameApp.payInfo(), app);
        PaymentActivity payment = app.startPayment();
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        // order-1 is the first order this test's server created, and its form carries the product
        // that launchIAP sent.
        assertEquals("gems 100", app.server.orders.get("order-1").get("product"));
        app.play.answer(payment);
        // app.play answers unpaid unless answerPaid is set, so this purchase ends in "canceled".
        assertEquals("canceled", app.nextEvent());
    }

    @Test
    public void shouldUseCoPayInvertsIsShowPayWinAndTakesItsAbsenceAsFalse() throws Exception {
        app.server.showPayWin = true;
        Payment.shouldUseCoPay(app.activity, "s1", "r9", app);
        // isShowPayWin true gives false, because shouldUseCoPay reports its inverse.
        assertEquals("result false", app.nextEvent());
        // null makes the server leave the field out, which is expected to read as false and so to
        // report true.
        app.server.showPayWin = null;
        Payment.shouldUseCoPay(app.activity, "s1", "r9", app);
        assertEquals("result true", app.nextEvent());
    }

    @Test
    public void launchIapOfflineWithoutTheBillingAppOffersItsMarketPage() throws Exception {
        Payment.launchIAP(app.activity, GameApp.payInfo(), app);
        // Offline with no billing app, launchIAP is expected to report "canceled" right away and
        // leave a dialog up.
        assertEquals("canceled", app.nextEvent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.launch).performClick();
        Intent market = shadowOf(app.activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.billing", market.getDataString());
        // The market intent is addressed to the Google Play package.
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void launchIapOfflineEndsInTheBillingAppsAnswer() throws Exception {
        ExternalBillingApp billingApp = ExternalBillingApp.install(RuntimeEnvironment.getApplication(), "com.example.billing");
        // RESULT_OK (-1) should give "completed" and RESULT_CANCELED (0) "canceled". Any other
        // code, such as 5, should give the error with code -1.
        int[] answers = {Activity.RESULT_OK, Activity.RESULT_CANCELED, 5};
        String[] outcomes = {"completed", "canceled", "error -1: Can't complete the google play iap."};
        for (int n = 0; n < answers.length; n++) {
            billingApp.resultCode = answers[n];
            Payment.launchIAP(app.activity, GameApp.payInfo(), app);
            PaymentActivity payment = app.startPayment();
            // The billing request is started after launchIAP returns. answer gives null until it
            // finds that request, so the loop polls for it.
            GameApp.waitFor(() -> billingApp.answer(payment) != null);
            assertEquals(outcomes[n], app.nextEvent());
            // Each answer, whatever its code, is expected to finish the PaymentActivity.
            assertTrue(payment.isFinishing());
        }
        // The first of the three launches created order-1, with the product from payInfo.
        assertEquals("gems 100", app.server.orders.get("order-1").get("product"));
        // Once all three requests are answered, ExternalPayLauncher is expected not to claim a
        // further result for PAY_REQUEST_CODE.
        assertFalse(ExternalPayLauncher.handleActivityResult(PaymentActivity.PAY_REQUEST_CODE, Activity.RESULT_OK, null));
    }
}
