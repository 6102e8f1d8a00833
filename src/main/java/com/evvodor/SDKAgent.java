/*
 * Holds the global static settings the payment code reads: the app and channel ids sent with every
 * request, the uid of the player, the version sent as sdk_ver, and the path prefix of the payment
 * pages.
 */
package com.evvodor;

import android.content.Context;

import com.evvodor.payment.BuildConfig;

/**
 * The SDK's state that the payment module reads. The game app sets appId, channelId and the uid
 * of the signed-in user; PaymentActivity keeps the application context.
 */
public class SDKAgent {
    public static final String VERSION = BuildConfig.VERSION_NAME;
    public static String appId;
    public static String uid;
    public static String channelId;
    public static Context context;

    /**
     * One Settings for the whole process; getSettings always returns this same instance.
     */
    private static final Settings settings = new Settings();

    public static Settings getSettings() {
        return settings;
    }

    public static class Settings {
        /** The path part between the host and /p/index.do or /p/result.do. */
        private String paymentVersion = "/v2";

        public String getPaymentVersion() {
            return paymentVersion;
        }
    }
}
