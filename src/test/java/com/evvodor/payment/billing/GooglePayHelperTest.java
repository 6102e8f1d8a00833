/*
 * Tests GooglePayHelper against app.play on two paths. In the first, purchases left unconsumed are
 * consumed both at setup and after a purchases-updated broadcast. In the second, a paid purchase
 * fails the helper's signature check, and passing it by hand to the purchase listener uploads it
 * to the server and consumes it. The first test relies on timing: a purchase started while the
 * broadcast's inventory query is still running is expected to fail.
 */
package com.evvodor.payment.billing;

import android.content.Intent;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.evvodor.payment.GameApp;
import com.evvodor.payment.Payment;
import com.evvodor.payment.PaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePayHelperTest {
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
    public void leftoversAreConsumedAtSetupAndWhenPurchasesAreUpdated() throws Exception {
        // own records an unconsumed purchase of this sku and returns its purchase token, which
        // consumed will hold once it is consumed.
        String leftover = app.play.own("gems 100", "old order");
        GooglePayHelper helper = new GooglePayHelper(app.activity, app.server.publicKey);
        List<String> events = new ArrayList<>();
        helper.setup(new GooglePayHelper.SetupListener() {
            @Override
            public void onSetupFinish() {
                events.add("setup finished");
            }

            @Override
            public void onSetupError() {
                events.add("setup error");
            }
        });
        // Setup finishes on another thread, so the test waits for either listener call.
        GameApp.waitFor(() -> !events.isEmpty());
        // The leftover is expected to be consumed before setup reports its end.
        assertEquals(Arrays.asList(leftover), app.play.consumed);

        String later = app.play.own("gems 200", "other device");
        app.activity.sendBroadcast(new Intent(IabBroadcastReceiver.ACTION_PURCHASES_UPDATED));
        // Idling the main looper delivers the broadcast, so the receiver starts the query that
        // consumes later.
        shadowOf(app.activity.getMainLooper()).idle();
        // The inventory query that the broadcast started is still running.
        helper.purchase("order-1", "gems 300", new GooglePayHelper.PurchaseListener() {
            @Override
            public void onPurchaseSucced(Purchase purchase) {
                events.add("succeeded");
            }

            @Override
            public void onPurchaseFailed() {
                events.add("failed");
            }

            @Override
            public void onPurchaseCanceled() {
                events.add("canceled");
            }
        });
        // Three events: the first setup, the purchase and a second setup notice.
        GameApp.waitFor(() -> events.size() == 3);
        // The purchase is expected to fail while the query is running. The broadcast's query is
        // expected to report "setup finished" again after consuming later.
        assertEquals(Arrays.asList("setup finished", "failed", "setup finished"), events);
        assertEquals(Arrays.asList(leftover, later), app.play.consumed);
    }

    @Test
    public void aPaidPurchaseFailsTheSignatureCheckAndBehindItIsUploadedAndConsumed() throws Exception {
        app.server.online = true;
        Payment.launchIAP(app.activity, GameApp.payInfo(), app);
        PaymentActivity payment = app.startPayment();
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        // A paid answer carries a signature that no key signed, so the helper's check rejects it
        // and the flow reports the error below.
        app.play.answerPaid = true;
        Intent paid = app.play.answer(payment);
        assertEquals("error -1: Can't complete purchasing flow with Goolge Play.", app.nextEvent());

        // The Purchase is rebuilt from the two extras that app.play put on its answer.
        Purchase purchase = new Purchase("inapp", paid.getStringExtra("INAPP_PURCHASE_DATA"),
                paid.getStringExtra("INAPP_DATA_SIGNATURE"));
        // app.play built the purchase from the payload given to getBuyIntent, so the payload is
        // expected to be the order id.
        assertEquals("order-1", new JSONObject(purchase.getOriginalJson()).getString("developerPayload"));
        // Calling the helper's listener directly with response 0 takes the success path that the
        // signature check blocked.
        payment.googlePayHelper.purchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), purchase);
        assertEquals("completed", app.nextEvent());
        // takeForm skips earlier requests until it reaches veriGPPayload, whose form must carry
        // the purchase JSON unchanged.
        assertEquals(purchase.getOriginalJson(), app.server.takeForm("veriGPPayload").get("purchase"));
        // Consumption happens after the "completed" report and off the test thread, so the test
        // polls for it.
        GameApp.waitFor(() -> app.play.consumed.contains(purchase.getToken()));
    }
}
