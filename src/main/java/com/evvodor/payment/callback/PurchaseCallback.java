/*
 * Receives a purchase's outcome: completed, failed with a code and message, or canceled.
 */
package com.evvodor.payment.callback;

public interface PurchaseCallback {
    void onPurchaseCompleted();

    void onPurchaseError(int code, String message);

    void onPurchaseCanceled();
}
