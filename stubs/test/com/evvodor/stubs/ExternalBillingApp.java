package com.evvodor.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the external billing app (action gpt.game.tool.BILLING), made resolvable on the
 * Robolectric device in the package the server names. It answers each billing request with
 * RESULT_CANCELED unless a test sets resultCode.
 */
public class ExternalBillingApp {
    private static final String ACTION = "gpt.game.tool.BILLING";
    public int resultCode = Activity.RESULT_CANCELED;

    public static ExternalBillingApp install(Application app, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".BillingActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(ACTION).setPackage(packageName), info);
        return new ExternalBillingApp();
    }

    /**
     * Plays the billing app: answers the billing request that the activity started, if any, and
     * returns that request.
     */
    public Intent answer(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !ACTION.equals(request.intent.getAction()));
        if (request == null) {
            return null;
        }
        shadowOf(activity).receiveResult(request.intent, resultCode, null);
        return request.intent;
    }
}
