/*
 * Drives the payment module under Robolectric the way a game app would. The constructor starts a
 * PaymentServer, points ApiHelper at it, sets the SDKAgent ids and installs GooglePlayService, so
 * it must run before any payment starts. pay calls Payment.pay with a fixed payInfo, then idles
 * the main looper until the PaymentActivity and its channel list appear. Each callback appends a
 * line to events, and nextEvent takes the lines off in the order they came.
 */
package com.evvodor.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvodor.SDKAgent;
import com.evvodor.http.ApiHelper;
import com.evvodor.payment.callback.PurchaseCallback;
import com.evvodor.payment.callback.ResultCallback;
import com.evvodor.stubs.GooglePlayService;
import com.evvodor.stubs.PaymentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game app under Robolectric for the example and the tests: starts the stand-ins,
 * hands the SDK its settings, and records what each callback receives.
 */
public class GameApp implements PurchaseCallback, ResultCallback {
    public final PaymentServer server;
    public final GooglePlayService play;
    /**
     * A plain activity set up by Robolectric acts as the game's activity; the PaymentActivity
     * intents it starts are read from its shadow.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Callbacks add to the end of this list on the main thread, and nextEvent takes from the
     * front.
     */
    public final List<String> events = new ArrayList<>();

    public GameApp() throws Exception {
        server = new PaymentServer();
        // Runs before any request, since setHost builds the client that every call uses.
        ApiHelper.setHost(server.host());
        SDKAgent.appId = "1001";
        SDKAgent.uid = "player-7";
        SDKAgent.channelId = "3";
        play = GooglePlayService.install(RuntimeEnvironment.getApplication());
    }

    /**
     * extraInfo and product hold &, = and a space, so tests can check how they are encoded in the
     * page URL; a&b=c becomes a%26b%3Dc.
     */
    public static Bundle payInfo() {
        Bundle payInfo = new Bundle();
        payInfo.putString("serverId", "s1");
        payInfo.putString("product", "gems 100");
        payInfo.putString("extraInfo", "a&b=c");
        payInfo.putString("roleId", "r9");
        payInfo.putFloat("amount", 4.99f);
        payInfo.putString("currency", "USD");
        return payInfo;
    }

    /** Waits for the next PaymentActivity that the module starts, and starts it. */
    public PaymentActivity startPayment() throws InterruptedException {
        Intent[] next = new Intent[1];
        // Keeps polling because the activity may start only after async work; the array lets the
        // lambda hand out the intent it found.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().equals(PaymentActivity.class.getName()));
        // Builds the activity from the started intent, so it gets the same extras that Payment.pay
        // put in.
        return Robolectric.buildActivity(PaymentActivity.class, next[0]).setup().get();
    }

    /** Calls Payment.pay, starts its activity and waits for the channel list. */
    public PaymentActivity pay() throws InterruptedException {
        Payment.pay(activity, payInfo(), this);
        PaymentActivity payment = startPayment();
        // Stops at the channel list or at any callback, so tests of early errors return as well.
        waitFor(() -> channelList(payment) != null || !events.isEmpty());
        return payment;
    }

    public static DialogFragment channelList(PaymentActivity payment) {
        return (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag("payChoice");
    }

    /** The rows of the channel list, as they show. */
    public static List<String> channelTitles(PaymentActivity payment) {
        // Only rows laid out as children of the list are read, so this gives the visible rows.
        RecyclerView list = (RecyclerView) channelList(payment).getDialog().findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < list.getChildCount(); n++) {
            titles.add(((TextView) list.getChildAt(n).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    public static WebView webView(PaymentActivity payment) {
        return (WebView) payment.findViewById(R.id.payment_web);
    }

    /** Runs the main looper until done, while the server and the billing threads answer. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up with an AssertionError after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs posted work such as billing results and UI updates; the short sleep lets
            // the server and billing threads run between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    /** Waits for the next callback and returns what it received. */
    public String nextEvent() throws InterruptedException {
        waitFor(() -> !events.isEmpty());
        // Removes the oldest event, so the next call sees the one after it.
        return events.remove(0);
    }

    @Override
    public void onPurchaseCompleted() {
        events.add("completed");
    }

    @Override
    public void onPurchaseError(int code, String message) {
        events.add("error " + code + ": " + message);
    }

    @Override
    public void onPurchaseCanceled() {
        events.add("canceled");
    }

    @Override
    public void onResult(boolean success) {
        events.add("result " + success);
    }
}
