/*
 * Bridges a broadcast to a listener: each received intent, whatever its action or extras, becomes
 * one call to onPurchasesUpdated on the listener given at construction.
 */
package com.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收IAB通知的广播Receiver
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * onReceive never compares the incoming action with this string.
     */
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    private final BroadcastListener listener;

    /**
     * 构造一个新的IAB广播接收器
     * @param listener 接收广播事件的监听器
     */
    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed, and broadcasts are then dropped silently.
        if (listener != null) {
            listener.onPurchasesUpdated();
        }
    }

    /**
     * IAB广播接收器的事件监听器
     */
    public interface BroadcastListener {
        /**
         * 收到购买更新广播时调用
         */
        public void onPurchasesUpdated();
    }
}
