/*
 * Tests PaymentActivity end to end against a local payment server offering two channels: an online
 * Google Play one and a card one with gateway 77. Each test goes through GameApp.pay, acts on the
 * channel list or the page, and checks the callback lines GameApp records and the URL last loaded
 * into the web view. tearDown stops the server after every test, and setUp starts a new one for
 * the next.
 */
package com.evvodor.payment;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.evvodor.stubs.ExternalBillingApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    private GameApp app;

    @Before
    public void setUp() throws Exception {
        app = new GameApp();
        // Rows in order: the online Google Play channel, then the offline type-2 channel for
        // gateway 77; the list adds Other payments after the server's rows.
        app.server.addChannel("Google Play", 1, true, null, null);
        app.server.addChannel("Card", 2, false, null, "77");
    }

    @After
    public void tearDown() throws Exception {
        app.server.stop();
    }

    @Test
    public void payListsTheServersChannelsAndClosingCancels() throws Exception {
        PaymentActivity payment = app.pay();
        assertEquals(Arrays.asList("Google Play", "Card", "Other payments"), GameApp.channelTitles(payment));
        // Closing the list counts as a cancel and finishes the activity.
        GameApp.channelList(payment).getDialog().findViewById(R.id.close).performClick();
        assertEquals("canceled", app.nextEvent());
        assertTrue(payment.isFinishing());
    }

    private String lastUrl(PaymentActivity payment) {
        return shadowOf(GameApp.webView(payment)).getLastLoadedUrl();
    }

    @Test
    public void webChannelsLoadTheirPagesAndAnIndexPastTheListDoesNothing() throws Exception {
        PaymentActivity payment = app.pay();
        RecyclerView list = (RecyclerView) GameApp.channelList(payment).getDialog().findViewById(R.id.list);
        // Row 1 is the card channel, whose page is fetched for subPayGateId 77.
        list.getChildAt(1).performClick();
        GameApp.waitFor(() -> GameApp.webView(payment) != null);
        assertEquals(app.server.host() + "/pay/page?subPayGateId=77", lastUrl(payment));
        // Index 3 is past the three rows, so nothing loads and the last URL stays the same.
        payment.onChannelSelected(3);
        assertEquals(app.server.host() + "/pay/page?subPayGateId=77", lastUrl(payment));
        // Row 2, Other payments, opens the page built from the /v2 path in the settings, the
        // SDKAgent ids and the encoded payInfo values, with amount 4.99 and locale en_US.
        payment.onChannelSelected(2);
        assertEquals(app.server.host() + "/v2/p/index.do?appId=1001&userId=player-7&serverId=s1"
                + "&extraInfo=a%26b%3Dc&operator=v6&currency=USD&product=gems+100&roleId=r9&amount=4.99"
                + "&isgp=true&locale=en_US", lastUrl(payment));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapePageIsWideAndBackGoesBackInTheWebViewFirst() throws Exception {
        PaymentActivity payment = app.pay();
        payment.onChannelSelected(2);
        // In landscape the page path gains /wide after the version part.
        assertTrue(lastUrl(payment).startsWith(app.server.host() + "/v2/wide/p/index.do?"));
        WebView web = GameApp.webView(payment);
        shadowOf(web).setCanGoBack(true);
        // Back steps back inside the web view while it can, with no callback; only when it can't
        // does back cancel.
        payment.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(app.events.isEmpty());
        shadowOf(web).setCanGoBack(false);
        payment.onBackPressed();
        assertEquals("canceled", app.nextEvent());
        // The close button on the page also reports canceled, even after back has already reported
        // one.
        payment.findViewById(R.id.close).performClick();
        assertEquals("canceled", app.nextEvent());
    }

    @Test
    public void googlePlayChannelsGoOnlineToPlayAndOfflineToTheBillingApp() throws Exception {
        // A third row, index 2: Google Play offline through the billing app com.example.billing.
        app.server.addChannel("Offline Play", 1, false, "com.example.billing", null);
        PaymentActivity payment = app.pay();
        // With that billing app not installed, choosing the row reports canceled and shows a
        // dialog whose launch button is visible.
        payment.onChannelSelected(2);
        assertEquals("canceled", app.nextEvent());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.launch).isShown());
        // Once the app is installed, the same row sends it an intent whose skuId is the product
        // with paykit. in front.
        ExternalBillingApp billingApp = ExternalBillingApp.install(RuntimeEnvironment.getApplication(), "com.example.billing");
        payment.onChannelSelected(2);
        Intent[] billing = new Intent[1];
        GameApp.waitFor(() -> (billing[0] = billingApp.answer(payment)) != null);
        assertEquals("paykit.gems 100", billing[0].getStringExtra("skuId"));
        assertEquals("canceled", app.nextEvent());
        // Row 0 starts the Google Play purchase through an intent sender; the answer given by play
        // ends it as canceled.
        payment.onChannelSelected(0);
        GameApp.waitFor(() -> shadowOf(payment).getLastIntentSenderRequest() != null);
        app.play.answer(payment);
        assertEquals("canceled", app.nextEvent());
        // When generateOrder fails, the Google Play row reports error -1 instead of starting a
        // purchase.
        app.server.down.add("generateOrder");
        payment.onChannelSelected(0);
        assertEquals("error -1: Fetching Nimbus orderId has error", app.nextEvent());
    }

    @Test
    public void resultLinksLoadTheOrdersResultPage() throws Exception {
        // A view intent with a result link loads that order's result page; a link with no order id
        // keeps the current page, and a new id loads its own page.
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evvodor://com.evvodor.sdk/order-9"))).setup();
        assertEquals(app.server.host() + "/v2/p/result.do?oid=order-9", lastUrl(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvodor://com.evvodor.sdk/")));
        assertEquals(app.server.host() + "/v2/p/result.do?oid=order-9", lastUrl(controller.get()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("evvodor://com.evvodor.sdk/order-10")));
        assertEquals(app.server.host() + "/v2/p/result.do?oid=order-10", lastUrl(controller.get()));
    }

    @Test
    public void aServerErrorCodeReachesOnPurchaseError() throws Exception {
        // A nonzero code in listPayChannel's reply reaches onPurchaseError as code -1 with the
        // server's code as the message, and the activity finishes.
        app.server.errorCodes.put("listPayChannel", 100500);
        PaymentActivity payment = app.pay();
        assertEquals("error -1: 100500", app.nextEvent());
        assertTrue(payment.isFinishing());
    }
}
