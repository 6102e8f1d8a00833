package com.evvodor.payment;

import android.app.Dialog;
import android.content.Intent;

import com.evvodor.stubs.ExternalBillingApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        GameApp.waitFor(() -> shadowOf(app.activity).peekNextStartedActivity() != null);
        PaymentActivity payment = app.startPayment();
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        assertEquals("gems 100", app.server.orders.get("order-1").get("product"));
        app.play.answer(payment);
        assertEquals("canceled", app.nextEvent());
    }
}
