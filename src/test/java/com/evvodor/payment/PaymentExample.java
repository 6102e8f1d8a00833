/*
 * Runs one scripted session through the payment module and prints what each step ends in, reading
 * every outcome from app.nextEvent. For each step the code plays the other side by hand, answering
 * for app.play, the page's sdk bridge or the ExternalBillingApp. app.server's online flag and
 * whether the billing app is installed are shared state that decide which path launchIAP takes, so
 * the steps must stay in this order.
 */
package com.evvodor.payment;

import android.content.Intent;
import android.os.Bundle;

import com.evvodor.payment.web.JSPay;
import com.evvodor.stubs.ExternalBillingApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example: plays the game app under Robolectric against the stand-ins in stubs/ and prints
 * what each call of the module ends in. Run it with: mvn -B test -Dtest=PaymentExample
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void run() throws Exception {
        GameApp app = new GameApp();
        app.server.addChannel("Google Play", 1, true, null, null);
        // The second channel is offline and has subPayGateId "77". The first is an online Google
        // Play entry with payType 1.
        app.server.addChannel("Card", 2, false, null, "77");
        Bundle payInfo = GameApp.payInfo();

        Payment.checkPackage(app.activity, app);
        System.out.println("checkPackage -> " + app.nextEvent());
        Payment.shouldUseCoPay(app.activity, "s1", "r9", app);
        System.out.println("shouldUseCoPay -> " + app.nextEvent());

        PaymentActivity payment = app.pay();
        System.out.println("pay shows the channels " + GameApp.channelTitles(payment));
        // With two channels added, index 2 is the entry after them, which the print below labels
        // 'Other payments'.
        payment.onChannelSelected(2);
        System.out.println("'Other payments' loads " + shadowOf(GameApp.webView(payment)).getLastLoadedUrl());
        JSPay sdk = (JSPay) shadowOf(GameApp.webView(payment)).getJavascriptInterface("sdk");
        sdk.webVer("5");
        sdk.payWithGP(app.server.publicKey, "gems 100", "4.99", "r9");
        // app.play.answer reads getLastIntentSenderRequest().requestCode, so it would throw a
        // NullPointerException if it ran before the purchase screen's request is recorded.
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        app.play.answer(payment);
        System.out.println("the page's sdk.payWithGP -> " + app.nextEvent());
        // An empty first argument ends in "canceled", as JSPayTest asserts.
        sdk.closeWin("", "", "");
        System.out.println("the page's sdk.closeWin -> " + app.nextEvent());

        // With online true, launchIAP buys through Google Play. With online false, it goes to the
        // external billing app.
        app.server.online = true;
        Payment.launchIAP(app.activity, payInfo, app);
        PaymentActivity online = app.startPayment();
        GameApp.waitFor(() -> shadowOf(online).getLastIntentSenderRequest() != null);
        app.play.answer(online);
        System.out.println("launchIAP online, Google Play purchase -> " + app.nextEvent());

        app.server.online = false;
        Payment.launchIAP(app.activity, payInfo, app);
        System.out.println("launchIAP offline without the billing app -> " + app.nextEvent());
        // No billing app is installed yet, so the dialog offers its market page and the launch
        // button starts that intent.
        ShadowDialog.getLatestDialog().findViewById(R.id.launch).performClick();
        System.out.println("  its dialog's button starts " + shadowOf(app.activity).getNextStartedActivity().getDataString());

        // The app is installed under the package the server names, so the next launchIAP can reach
        // it.
        ExternalBillingApp billingApp = ExternalBillingApp.install(RuntimeEnvironment.getApplication(), app.server.packageName);
        Payment.launchIAP(app.activity, payInfo, app);
        PaymentActivity offline = app.startPayment();
        // A lambda can only capture effectively final locals, so a one-slot array carries the
        // answered request out of the wait.
        Intent[] request = new Intent[1];
        GameApp.waitFor(() -> (request[0] = billingApp.answer(offline)) != null);
        System.out.println("launchIAP offline, the billing app (" + request[0].getPackage() + ") -> " + app.nextEvent());
        // There is no @After here, so the server is shut down by hand.
        app.server.stop();
    }
}
