/*
 * Tests JSPay, the object the payment page reaches as "sdk". It is taken from the web view of a
 * PaymentActivity opened by app.pay. Each test gets a fresh GameApp whose server is shut down
 * afterwards, so order ids start again at order-1.
 */
package com.evvodor.payment.web;

import android.content.Intent;

import com.evvodor.payment.GameApp;
import com.evvodor.payment.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JSPayTest {
    private GameApp app;
    private PaymentActivity payment;
    private JSPay sdk;

    @Before
    public void setUp() throws Exception {
        app = new GameApp();
        payment = app.pay();
        // No channels are added here, yet index 0 still opens the web view that carries the sdk
        // interface.
        payment.onChannelSelected(0);
        sdk = (JSPay) shadowOf(GameApp.webView(payment)).getJavascriptInterface("sdk");
    }

    @After
    public void tearDown() throws Exception {
        app.server.stop();
    }

    @Test
    public void payWithGPFromTheBridgeThreadOrdersForThePageVersionAndBuysThroughGooglePlay() throws Exception {
        sdk.webVer("5");
        payWithGPFromTheBridge();
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        Map<String, String> order = app.server.orders.get("order-1");
        // The version the page reported through webVer is expected to be sent with the order.
        assertEquals("5", order.get("webVer"));
        assertEquals("gems 200", order.get("product"));
        app.play.answer(payment);
        assertEquals("canceled", app.nextEvent());
        // generateOrder now answers HTTP 503, so the second payWithGP is expected to report the
        // order error.
        app.server.down.add("generateOrder");
        payWithGPFromTheBridge();
        assertEquals("error -1: Fetching Gump orderId has error", app.nextEvent());
    }

    /** Calls payWithGP as the web view's JavaScript bridge does, on a thread of its own. */
    private void payWithGPFromTheBridge() throws InterruptedException {
        // A WebView calls JavaScript interface methods on a background thread, not the main
        // thread. join waits for the call to finish before the test goes on.
        Thread bridge = new Thread(() -> sdk.payWithGP(app.server.publicKey, "gems 200", "9.99", "r9"));
        bridge.start();
        bridge.join();
    }

    @Test
    public void closeWinCancelsOnAnEmptyResultAndCompletesOnAnyOther() throws Exception {
        // An empty first argument is expected to cancel and finish the activity. Any other value,
        // such as "0", is expected to complete.
        sdk.closeWin("", "p1", "m1");
        assertEquals("canceled", app.nextEvent());
        assertTrue(payment.isFinishing());
        sdk.closeWin("0", "p1", "m1");
        assertEquals("completed", app.nextEvent());
    }

    @Test
    public void hasGPAsksForGooglePlayAndNewWindowOpensACustomTab() {
        assertTrue(sdk.hasGP());
        // Without the com.android.vending package, hasGP is expected to answer false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.android.vending");
        assertFalse(sdk.hasGP());
        sdk.newWindow("https://pay.example/receipt");
        Intent tab = shadowOf(payment).getNextStartedActivity();
        assertEquals("https://pay.example/receipt", tab.getDataString());
        // The session extra is what marks the intent as a Custom Tabs launch and not a plain
        // browser view.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
